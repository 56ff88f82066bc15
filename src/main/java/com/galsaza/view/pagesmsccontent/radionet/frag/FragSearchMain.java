/*
 * Runs a paged online search in four categories (stations, stations by song, podcasts and
 * playlists) and shows the results in one list whose single adapter is refilled for whichever tab
 * is selected. A tap on the search-box header opens a popup. Choosing a key there clears every
 * tab's cache and page counters, then starts the search for the current tab. Each search method
 * sends one page request at a time, guarded by the shared `searching` flag, and its matching
 * callback appends the page to that tab's cached list, advances the page counters and pushes the
 * list into the adapter with the tab's type index. Two radio groups, one in the layout and one in
 * a list header, are kept in step by index, and pulling up for more re-runs the current tab's
 * search for the next page. Observer messages refresh the rows when play status changes or a
 * fragment is hidden.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.radionet.FragPodcastDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragStationDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that update receives album play-status messages and menu messages. It is
 * registered with AlbumInfoManager in initListeners and removed in onDestroy.
 */
public class FragSearchMain extends FragTabRadioNetBase implements Observer {
    /**
     * Sends every search request and the station-detail request used by the row action. It is
     * created in onCreate.
     */
    RadioDataLoader radioNetSearcher;
    private SearchPopup searchPopup;
    /**
     * Activity captured in onCreate. The callbacks use it for runOnUiThread and image loading, so
     * they still reach it after it is stored here.
     */
    FragmentActivity hostActivity;
    /**
     * Button inside the search-box header row. onSearch replaces its label with the chosen key and
     * removes its icon.
     */
    Button searchButton;
    private RelativeLayout searchBox;
    RelativeLayout contentLayout;
    private Button backButton;
    private TextView titleView;
    private TextView emptyHintView;
    private LinearLayout tabHostLayout;
    private LinearLayout headerTabLayout;
    /**
     * Kept disabled and invisible by initViews; nothing in this class shows it again.
     */
    private Button moreButton = null;
    private TextView searchMessageView;
    /**
     * True only between onCreate and the first onActivityCreated, so a rebuilt view after that
     * just shows the list instead of searching again.
     */
    private boolean needInitialSearch = false;
    /**
     * Set before a page request is sent and cleared by the callbacks or by stopSearchLoading.
     * While it is set, every search method returns at once, so a tab switch or load-more during a
     * request starts nothing new.
     */
    private boolean searching = false;
    /**
     * Last key searched. A search method clears the adapter rows only when it receives a key that
     * differs from this one.
     */
    private String searchText = "";
    /**
     * Page size sent with every request, turned into the string "50".
     */
    private final int pageSize = 50;
    /**
     * Carries all delayed and posted UI work: the 100 ms completion for blank keys, the 15 s
     * playlist dialog timeout and several adapter refreshes. stopSearchLoading drops everything
     * pending on it at once.
     */
    private Handler handler = new Handler();
    private Resources resources = null;
    private View headerTabView = null;
    private RadioGroup headerRadioGroup = null;
    private RadioGroup radioGroup = null;
    private RadioButton stationsRadio = null;
    private RadioButton songsRadio = null;
    private RadioButton podcastsRadio = null;
    private RadioButton playlistsRadio = null;
    /**
     * Set by onScroll and read when scrolling stops. lastVisibleItem is exclusive (first plus
     * count), so rows 3..7 on screen give 3 and 8.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;

    /**
     * 0 stations, 1 songs, 2 podcasts, 3 playlists. It selects the search method, the adapter type
     * and the child index mirrored between the two radio groups.
     */
    private int currentTab = 0;
    /**
     * For each tab, LoadedPage is the page number reported by the last success and NextPage is the
     * page to request next, starting at 1. NextPage grows by one only when a success brings a
     * non-null list. Example: request page 2, the callback reports page 2 with a null list, so
     * loaded is 2 and next stays 2. The search then sees loaded == next and stops without another
     * request.
     */
    private int stationsLoadedPage = 0;
    private int stationsNextPage = 1;
    private int songsLoadedPage = 0;
    private int songsNextPage = 1;
    private int podcastsLoadedPage = 0;
    private int podcastsNextPage = 1;
    private int playlistsLoadedPage = 0;
    private int playlistsNextPage = 1;
    /**
     * Per-tab result caches, null until the first success. That first result list is stored by
     * reference, and later pages are appended to it. clearResults empties these lists in place
     * rather than nulling them.
     */
    private List<RadioItem> songsList = null;
    private List<RadioItem> podcastsList = null;
    private List<RadioItem> playlistsList = null;
    private List<RadioItem> stationsList = null;

    /**
     * One tinted selection drawable, built on first use and moved from button to button by
     * updateTabBackground.
     */
    Drawable tabDrawable = null;

    /**
     * Creates the popup and loader before onCreateView, because initListeners (called from there)
     * attaches listeners to the popup and would fail on a null one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPopup = new SearchPopup(getActivity(), "radiode_search");
        this.hostActivity = this.getActivity();
        this.radioNetSearcher = new RadioDataLoader();
        this.needInitialSearch = true;
    }

    /**
     * The inflated rootView is kept across view recreation. Each call then redoes lookups,
     * listeners and theme in that order, since initListeners and initData use views that initViews
     * finds or creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_search_main, null);
        } else {
            // A reused rootView may still be attached to its previous container. A view can have
            // only one parent, so it is removed before the framework adds it again.
            ViewParent vp = rootView.getParent();
            if (vp != null) {
                ViewGroup vpp = (ViewGroup) vp;
                vpp.removeView(rootView);
            }
        }
        initViews();
        initListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new adapter is set on every pass. Because headers were added before this, ListView
        // wraps it in a HeaderViewListAdapter, which getResultAdapter unwraps.
        listView.setAdapter(createAdapter());
        listView.setTag("FragSearchMain");
        // The row id, not the list position, is used as the index into the adapter items, because
        // the position also counts the two header rows. The podcast detail opens only when the
        // podcasts button is checked; every other tab opens the station detail.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (podcastsRadio.isChecked()) {
                    openPodcastDetail((int) id, getResultAdapter().getItems());
                } else {
                    openStationDetail((int) id, getResultAdapter().getItems());
                }
            }
        });
        // Runs an initial stations search only on the first pass after onCreate, and only for a
        // non-blank stored key, which is trimmed first.
        if (!this.needInitialSearch) {
            listView.setVisibility(View.VISIBLE);
        } else {
            if (this.searchText != null && this.searchText.trim().length() > 0) {
                this.searchText = this.searchText.trim();
                searchStations(searchText);
            }
            this.needInitialSearch = false;
        }
    }

    /**
     * Dismisses the popup when the fragment pauses so its window is not left showing over whatever
     * comes next.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchPopup != null && searchPopup.isShowing()) {
            searchPopup.dismiss();
        }
    }

    /**
     * Finds the layout views, sets skin texts and the network hint, adds the two list headers
     * once, and hides the layout tab bar and the empty hint until results arrive.
     */
    @Override
    public void initViews() {
        this.resources = WAApplication.instance.getResources();
        this.contentLayout = ((RelativeLayout) rootView.findViewById(R.id.vcontent));
        this.backButton = ((Button) rootView.findViewById(R.id.vback));
        this.titleView = ((TextView) rootView.findViewById(R.id.vtitle));
        this.emptyHintView = ((TextView) rootView.findViewById(R.id.vemptyHint));
        this.tabHostLayout = ((LinearLayout) rootView.findViewById(R.id.tabhost_layout));
        this.radioGroup = ((RadioGroup) rootView.findViewById(R.id.radiogroup));
        this.stationsRadio = ((RadioButton) rootView.findViewById(R.id.radio_one));
        this.songsRadio = ((RadioButton) rootView.findViewById(R.id.radio_two));
        this.podcastsRadio = ((RadioButton) rootView.findViewById(R.id.radio_three));
        this.playlistsRadio = ((RadioButton) rootView.findViewById(R.id.radio_four));

        this.stationsRadio.setText(SkinStrings.getString("radionet_station"));
        this.songsRadio.setText(SkinStrings.getString("radionet_Songs"));
        this.podcastsRadio.setText(SkinStrings.getString("radionet_Podcasts"));
        this.playlistsRadio.setText(SkinStrings.getString("radionet_Playlists").toUpperCase());

        this.searchMessageView = ((TextView) rootView.findViewById(R.id.vsearch_msg));
        this.moreButton = ((Button) rootView.findViewById(R.id.vmore));
        this.moreButton.setEnabled(false);
        this.moreButton.setVisibility(View.INVISIBLE);
        this.searchMessageView.setText(SkinStrings.getString("radionet_Find_your_favorite_station_n"));
        this.emptyHintView.setText(SkinStrings.getString("radionet_No_Result"));
        initPageView(rootView);
        this.moreButton.setBackgroundResource(R.drawable.select_icon_more);
        initViews(rootView);
        WifiManager wifiManager = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        // The network state is read only when the view is built, and only picks the hint text and
        // icon. Wi-Fi switched on or any connected network (such as mobile data) counts as online.
        if (wifiManager.isWifiEnabled() || NetworkUtils2.isNetworkConnected()) {
            this.searchMessageView.setText(SkinStrings.getString("radionet_Find_your_favorite_station_n"));
            Drawable drawable = getResources().getDrawable(R.drawable.icon_available_search_an);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchMessageView.setCompoundDrawables(null, drawable, null, null);
        } else {
            this.searchMessageView.setText(SkinStrings.getString("radionet_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet").toString());
            Drawable drawable = getResources().getDrawable(R.drawable.icon_not_available_search_an);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchMessageView.setCompoundDrawables(null, drawable, null, null);
        }
        // rootView, and with it the list, survives view recreation, so the headers are added only
        // the first time. The search box is added before the tab row, and loadVisibleIcons relies
        // on exactly these two header rows ahead of the data.
        if (listView.getHeaderViewsCount() == 0) {
        View searchBoxView = View.inflate(getActivity(), R.layout.item_ttpod_search_box, null);
        searchBox = (RelativeLayout) searchBoxView.findViewById(R.id.vsearch_box);
        searchButton = (Button) searchBoxView.findViewById(R.id.vearch_btn);
        searchButton.setText(SkinStrings.getString("search_Search"));
        listView.addHeaderView(searchBoxView);
        listView.setHeaderDividersEnabled(false);

        // The header tab row holds three buttons. Only children 0 to 2 are labelled here, and this
        // group is mirrored by index with the four-button layout group.
        headerTabView = LayoutInflater.from(getActivity()).inflate(R.layout.item_tab_radiogroup_3_radiobtns, null);
        headerTabLayout = (LinearLayout) headerTabView.findViewById(R.id.tabhost_layout);
        headerRadioGroup = (RadioGroup) headerTabView.findViewById(R.id.radiogroup);
        RadioButton headerBtn0 = ((RadioButton) headerRadioGroup.getChildAt(0));
        headerBtn0.setText(SkinStrings.getString("radionet_Stations"));
        RadioButton headerBtn1 = ((RadioButton) headerRadioGroup.getChildAt(1));
        headerBtn1.setText(SkinStrings.getString("radionet_Songs"));
        RadioButton headerBtn2 = ((RadioButton) headerRadioGroup.getChildAt(2));
        headerBtn2.setText(SkinStrings.getString("radionet_Podcasts"));

        // The header tab row stays hidden until onSearch shows it after the first search key is
        // chosen.
        headerTabLayout.setVisibility(View.GONE);
        listView.addHeaderView(headerTabView);
        }

       // The layout tab bar starts hidden, and the empty hint is hidden until a callback decides
       // it.
       tabHostLayout.setVisibility(View.GONE);
       emptyHintView.setVisibility(View.GONE);
       titleView.setText(SkinStrings.getString("radionet_Search").toUpperCase());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    /**
     * Wires navigation, tab mirroring, the popup, pull gestures and icon loading on scroll. It
     * runs on every onCreateView, after initViews has created the header views these listeners
     * use.
     */
    @Override
    public void initListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        // Pairs with deleteObserver in onDestroy; between the two, update receives the manager's
        // messages.
        AlbumInfoManager.getInstance().addObserver(this);

        // A change in either group runs onTabChecked and then checks the button at currentTab in
        // the other group. That second check fires the other group's listener once more with the
        // same tab, and the pair settles because checking an already-checked button raises no new
        // change. A search started by the first round is protected from a duplicate by
        // `searching`.
        headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(currentTab);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabChecked(checkedId);
                RadioButton radioButton = (RadioButton) headerRadioGroup.getChildAt(currentTab);
                if (radioButton != null) {
                    radioButton.setChecked(true);
                }
            }
        });
        // A key chosen in the popup shows the header tab row and puts the key on the search button
        // in place of its icon.
        this.searchPopup.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
            @Override
            public void onSearch(HistoryItem historyItem) {
                headerTabLayout.setVisibility(View.VISIBLE);
                searchButton.setText(historyItem.searchKey);
                searchButton.setCompoundDrawables(null, null, null, null);
                // Resets every tab's counters to page 1 and empties every cache, so only the
                // current tab searches now. The other tabs search with the new key when selected,
                // because onTabChecked then finds their caches empty.
                clearResults();
                if (currentTab == 0) {
                    searchStations(historyItem.searchKey);
                } else if (1 == currentTab) {
                    searchSongs(historyItem.searchKey);
                } else if (2 == currentTab) {
                    searchPodcasts(historyItem.searchKey);
                } else if (3 == currentTab) {
                    searchPlaylists(historyItem.searchKey);
                }
            }
        });
        // Opens the popup anchored at the box and hides this fragment. Dismissing the popup then
        // clears the switcher's current fragment.
        this.searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPopup.show(view);
                FragmentSwitcher.hideFragment(getActivity(), FragSearchMain.this);
            }
        });
        this.searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FragmentSwitcher.clearCurrentFragment(getActivity());
            }
        });
        // Pull-down is disabled on the list, so loading more by pulling up is the pull gesture in
        // use.
        listView.setCanPullDown(false);
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                resetSearch();
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The load-more indicator is ended at once, and the current tab's search runs with
                // the unchanged key. The search therefore keeps the shown rows and requests
                // NextPage, whose result the callback appends.
                pullToRefreshLayout.loadmoreCompleted();
                if (currentTab == 0) {
                    searchStations(searchText);
                } else if (1 == currentTab) {
                    searchSongs(searchText);
                } else if (2 == currentTab) {
                    searchPodcasts(searchText);
                } else if (3 == currentTab) {
                    searchPlaylists(searchText);
                }
            }
        });

        //加载可见项图标
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Every scroll-state change marks the adapter as user-scrolled. Icons are
                // requested only when scrolling becomes idle, for the rows then on screen, rather
                // than for each row passed during a fling.
                getResultAdapter().userScrolled = true;
                if (scrollState == SCROLL_STATE_IDLE) {
                    loadVisibleIcons(firstVisibleItem, lastVisibleItem);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                FragSearchMain.this.firstVisibleItem = firstVisibleItem;
                // Exclusive end index used by loadVisibleIcons.
                lastVisibleItem = firstVisibleItem + visibleItemCount;
            }
        });
    }

    /**
     * 加载可见项图标
     */
    private void loadVisibleIcons(int firstVisibleItem, int lastVisibleItem) {
        // Walks the on-screen children and loads each data row's album art through Glide, caching
        // the source on disk and showing the same placeholder drawable while loading and on error.
        PodcastAdapter adapter = getResultAdapter();
        List<RadioItem> list = adapter.getItems();
        // Child c sits at list position firstVisibleItem+c, and the two header rows (search
        // box, tab bar) shift data indices down by two, so that child shows data index
        // firstVisibleItem+c-2, which is i. Header rows give a negative i and are skipped.
        for (int i = firstVisibleItem - 2, c = 0; i < lastVisibleItem - 2; i++, c++) {
            //筛选头部view
            View v = listView.getChildAt(c);
            // Header rows have no vicon view. Together with the bounds check on i, this keeps icon
            // loading to data rows that have an item.
            ImageView icon = ((ImageView) v.findViewById(R.id.vicon));
            if (i >= 0 && list.size() > i && icon!=null) {
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).
                    setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).
                    setPlaceHolderResId(R.drawable.global_images).
                    setErrorResId(R.drawable.global_images).
                    build();
                GlideMgtUtil.loadStringRes(hostActivity, icon, list.get(i).albumArtURI, config, null);
            }
        }
    }

    /**
     * Maps the checked button id to a tab index. It shows that tab's cached results when there are
     * any, otherwise it searches that tab with the current key, and finally moves the highlight.
     * Example: after a new key on stations, choosing podcasts finds podcastsList emptied by
     * clearResults, so searchPodcasts requests page 1.
     */
    private void onTabChecked(int radioButtonId) {
        if (radioButtonId == stationsRadio.getId()) {
            currentTab = 0;
            if (stationsList != null && stationsList.size() > 0) {
                showTabResults(currentTab, stationsList);
            } else {
                searchStations(searchText);
            }
        } else if (radioButtonId == songsRadio.getId()) {
            currentTab = 1;
            if (songsList != null && songsList.size() > 0) {
                showTabResults(currentTab, songsList);
            } else {
                searchSongs(searchText);
            }
        } else if (radioButtonId == podcastsRadio.getId()) {
            currentTab = 2;
            if (podcastsList != null && podcastsList.size() > 0) {
                showTabResults(currentTab, podcastsList);
            } else {
                searchPodcasts(searchText);
            }
        } else if (radioButtonId == playlistsRadio.getId()) {
            currentTab = 3;
            if (playlistsList != null && playlistsList.size() > 0) {
                showTabResults(currentTab, playlistsList);
            } else {
                searchPlaylists(searchText);
            }
        }
        // Runs for any id so the highlight always follows currentTab, including when the id
        // matched no button and currentTab kept its old value.
        updateTabBackground();
    }

    @Override
    public void initData() {
        applyTheme();
    }

    private void applyTabTextColors() {
        stationsRadio.setTextColor(SkinStrings.getColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        songsRadio.setTextColor(SkinStrings.getColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        podcastsRadio.setTextColor(SkinStrings.getColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        playlistsRadio.setTextColor(SkinStrings.getColorSelector(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    /**
     * Builds the tinted drawable once, removes the background from all four buttons, then gives it
     * only to the button at currentTab. The single drawable instance is therefore attached to one
     * view at a time.
     */
    private void updateTabBackground() {
        if (tabDrawable == null) {
            tabDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabDrawable = SkinStrings.tintDrawable(tabDrawable, ThemeColors.colorAccent);
        }
        stationsRadio.setBackground(null);
        songsRadio.setBackground(null);
        podcastsRadio.setBackground(null);
        playlistsRadio.setBackground(null);

        if (tabDrawable != null) {
            if (currentTab == 0) stationsRadio.setBackground(tabDrawable);
            else if (currentTab == 1) songsRadio.setBackground(tabDrawable);
            else if (currentTab == 2) podcastsRadio.setBackground(tabDrawable);
            else if (currentTab == 3) playlistsRadio.setBackground(tabDrawable);
        }
    }

    /** Ends the refresh and load-more states of the result list. */
    private void completeLoading() {
        pullRefreshLayout.refreshCompleted();
        pullRefreshLayout.loadmoreCompleted();
    }

    private void refreshTabs() {
        applyTabTextColors();
        updateTabBackground();
    }

    /**
     * Colours the tabs, hints and backgrounds from ThemeColors. It needs headerTabLayout, which
     * initViews creates in the header on the first pass.
     */
    protected void applyTheme() {
        refreshTabs();
        this.emptyHintView.setTextColor(ThemeColors.colorOverlay);
        this.searchMessageView.setTextColor(ThemeColors.colorOverlay);
        this.tabHostLayout.setBackgroundColor(ThemeColors.colorContentBg);
        this.contentLayout.setBackgroundColor(ThemeColors.colorContentBg);
        this.headerTabLayout.setBackgroundColor(ThemeColors.colorContentBg);
    }


    /**
     * Stations search for one page. It returns while a request is running, stores a changed key
     * and posts an adapter clear, and ends the pull states after 100 ms for a blank key. Otherwise
     * it shows the list and loading dialog and either requests NextPage or stops when the last
     * page brought nothing new.
     */
    private void searchStations(final String searchKey) {
        if (searching) {
            return;
        }
        resetSearch();
        // Only a new key wipes the shown rows. Load-more passes the stored key, so existing rows
        // stay and the next page is appended.
        if (!searchKey.equals(this.searchText)) {
            this.searchText = searchKey;
            if (handler == null) return;
            // The clear is posted rather than done inline. stopSearchLoading later removes all
            // pending callbacks, which can drop this clear if it has not run yet.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) return;
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) return;
                    if (adapter.getItems() != null) {
                        adapter.getItems().clear();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // A blank key, after trimming, sends no request. The pull layout states are still ended,
        // 100 ms later on the handler.
        if (this.searchText.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeLoading();
                }
            }, 100);
        } else {
            // Set before the request goes out so that any search call until a callback clears it
            // returns immediately.
            this.searching = true;
            listView.setVisibility(View.VISIBLE);
            searchMessageView.setVisibility(View.GONE);
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Searching"));
            // loaded == next, both non-zero, means the last success returned a null list and did
            // not advance NextPage. Example: loaded 3, next 3, so no request is sent and the
            // dialog just shown is closed again.
            if (stationsLoadedPage == stationsNextPage && stationsLoadedPage != 0) {
                stopSearchLoading();
            } else {
                // Sends category "stations" with the page and size as strings; stationsCallback
                // receives the result.
                radioNetSearcher.search("stations", this.searchText, "" + stationsNextPage, "" + this.pageSize, RadioNetTypes.DEFAULT, stationsCallback);
            }
        }
    }

    /**
     * Same flow as searchStations for the "stationsbysong" category and songs counters. It also
     * hides the empty hint first, even when a running search makes it return.
     */
    private void searchSongs(final String searchTerm) {
        emptyHintView.setVisibility(View.GONE);
        if (searching) {
            return;
        }
        resetSearch();
        if (!searchTerm.equals(this.searchText)) {
            this.searchText = searchTerm;
            if (handler == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) return;
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) return;
                    if (adapter.getItems() != null) {
                        adapter.getItems().clear();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
        if (this.searchText.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeLoading();
                }
            }, 100);
        } else {
            this.searching = true;
            listView.setVisibility(View.VISIBLE);
            searchMessageView.setVisibility(View.GONE);
            String msg = SkinStrings.getString("radionet_Searching");
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);
            if (songsLoadedPage == songsNextPage && songsLoadedPage != 0) {
                stopSearchLoading();
            } else {
                this.radioNetSearcher.search("stationsbysong", searchText, "" + songsNextPage, "" + pageSize, RadioNetTypes.DEFAULT, songsCallback);
            }
        }
    }

    /**
     * Same flow as searchSongs for the "podcasts" category, with podcastsCallback and the podcast
     * page counters.
     */
    private void searchPodcasts(final String searchTerm) {
        emptyHintView.setVisibility(View.GONE);
        if (this.searching) {
            return;
        }
        resetSearch();
        if (!searchTerm.equals(this.searchText)) {
            this.searchText = searchTerm;
            if (this.handler == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) return;
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) return;
                    if (adapter.getItems() != null) {
                        adapter.getItems().clear();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
        if (this.searchText.trim().length() == 0) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeLoading();
                }
            }, 100);
        } else {
            this.searching = true;
            listView.setVisibility(View.VISIBLE);
            searchMessageView.setVisibility(View.GONE);
            String msg = SkinStrings.getString("radionet_Searching");
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);
            if (podcastsLoadedPage == podcastsNextPage && podcastsLoadedPage != 0) {
                stopSearchLoading();
            } else {
                this.radioNetSearcher.search("podcasts", searchText, "" + podcastsNextPage, "" + pageSize, RadioNetTypes.DEFAULT, podcastsCallback);
            }
        }
    }

    /**
     * Same flow as searchSongs for the "playlists" category, plus a timeout that hides the loading
     * dialog after 15 s if nothing has closed it.
     */
    private void searchPlaylists(final String searchTerm) {
        emptyHintView.setVisibility(View.GONE);
        if (this.searching) {
            return;
        }
        resetSearch();
        if (!searchTerm.equals(this.searchText)) {
            this.searchText = searchTerm;
            if (this.handler == null) return;
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listView == null) return;
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) return;
                    if (adapter.getItems() != null) {
                        adapter.getItems().clear();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
        if (this.searchText.trim().length() == 0) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    completeLoading();
                }
            }, 100);
        } else {
            this.searching = true;
            listView.setVisibility(View.VISIBLE);
            searchMessageView.setVisibility(View.GONE);
            String msg = SkinStrings.getString("radionet_Searching");
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);
            // The timeout only hides the dialog and leaves `searching` as it is. It is removed
            // together with every other pending callback when stopSearchLoading runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 15000);
            // When the stop branch is taken, stopSearchLoading cancels the 15 s timeout posted
            // just above.
            if (playlistsLoadedPage == playlistsNextPage && playlistsLoadedPage != 0) {
                stopSearchLoading();
            } else {
                this.radioNetSearcher.search("playlists", searchText, "" + playlistsNextPage, "" + pageSize, RadioNetTypes.DEFAULT, playlistsCallback);
            }
        }
    }

    /**
     * Ends a search that sends no request. It removes every pending runnable and message on the
     * handler (timeouts, delayed completions, queued clears), then posts one step that hides the
     * dialog, clears `searching` and ends the pull states.
     */
    private void stopSearchLoading() {
        // Without a handler the dialog and pull states are ended inline, and `searching` is left
        // unchanged.
        if (handler == null) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            completeLoading();
            return;
        }
        this.handler.removeCallbacksAndMessages(null);
        // Posting makes this run after the current call returns, so it comes after the dialog was
        // shown and closes it.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                searching = false;
                completeLoading();
            }
        });
    }

    /**
     * Opens the station detail for items[position] in the vfrag container. This fragment is hidden
     * rather than removed, so its view, cached lists and page counters are kept.
     */
    private void openStationDetail(int position, List<RadioItem> items) {
        FragStationDetail stationDetail = new FragStationDetail();
        stationDetail.setRadioItem(items.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, stationDetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Same as openStationDetail, but opens the podcast detail screen; click handling picks it
     * while the podcasts button is checked.
     */
    private void openPodcastDetail(int position, List<RadioItem> items) {
        FragPodcastDetail podcastDetail = new FragPodcastDetail();
        podcastDetail.setRadioItem(items.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, podcastDetail, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    private void resetSearch() {
    }

    /**
     * Each new adapter gets itemClickListener, so a row's action button loads that station and
     * starts playback.
     */
    private PodcastAdapter createAdapter() {
        PodcastAdapter adapter = new PodcastAdapter(getActivity(), 0);
        adapter.setItemActionListener(itemClickListener);
        return adapter;
    }

    /**
     * Returns null before the list exists. Once headers are present, ListView holds the adapter
     * inside a HeaderViewListAdapter, so the wrapped PodcastAdapter is returned instead.
     */
    private PodcastAdapter getResultAdapter() {
        if(listView==null)
            return null;
        // Both headers are added in initViews before onActivityCreated sets the adapter, so this
        // branch is the usual path.
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
            return (PodcastAdapter) adapter.getWrappedAdapter();
        }
        return (PodcastAdapter) listView.getAdapter();
    }

    /**
     * Shows a cached tab list without a request: it sets the adapter type first, then the items,
     * then refreshes, and shows the empty hint only when the list is null or empty.
     */
    private void showTabResults(int current, List<RadioItem> allData) {
        PodcastAdapter adapter = getResultAdapter();
        if(adapter==null)
            return;
        if (allData != null && allData.size() > 0) {
            this.emptyHintView.setVisibility(View.GONE);
        } else {
            this.emptyHintView.setVisibility(View.VISIBLE);
        }
        adapter.setType(current);
        adapter.setItems(allData);
        adapter.notifyDataSetChanged();
    }

    /**
     * Resets every tab to request page 1 with nothing loaded, then empties the caches and the
     * adapter rows. Example: stations next 4 and loaded 3 become 1 and 0.
     */
    private void clearResults() {
        this.stationsNextPage = 1;
        this.songsNextPage = 1;
        this.podcastsNextPage = 1;
        this.playlistsNextPage = 1;
        this.stationsLoadedPage = 0;
        this.songsLoadedPage = 0;
        this.podcastsLoadedPage = 0;
        this.playlistsLoadedPage = 0;
        // Cleared in place, not nulled, so later callbacks take the append branch and add into
        // these same list objects.
        if (stationsList != null) stationsList.clear();
        if (songsList != null) songsList.clear();
        if (podcastsList != null) podcastsList.clear();
        if (playlistsList != null) playlistsList.clear();
        if(listView==null)
            return;
        PodcastAdapter adapter = getResultAdapter();
        if(adapter==null)
            return;
        // The adapter's own item list is emptied as well so the old rows vanish before new results
        // arrive.
        if (adapter.getItems() != null) adapter.getItems().clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives stations pages. Counters and the `searching` flag are updated on the calling
     * thread; the cache merge and adapter update run on the UI thread through hostActivity.
     */
    RadioDataLoader.RadioNetCallback stationsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String searchKey, int page, List<RadioItem> radioItems) {
            // Records the page the loader reports. NextPage then grows by one only for a non-null
            // list, which is how searchStations later detects the end.
            stationsLoadedPage = page;
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            searching = false;
            completeLoading();
            // Example: first success for page 1 with 50 items gives loaded 1 and next 2; a null
            // list for page 2 gives loaded 2 and next 2.
            stationsNextPage += (radioItems == null ? 0 : 1);
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) {
                        return;
                    }
                    // The first result list becomes the cache itself; later pages are appended, or
                    // skipped when null.
                    if (stationsList == null) {
                        stationsList = radioItems;
                    } else {
                        if (null != radioItems) stationsList.addAll(radioItems);
                    }
                    List<RadioItem> allData = stationsList;
                    if (allData != null && allData.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    // The header tab row is made visible here. After a success the tabs stay
                    // reachable from the list header.
                    headerTabView.setVisibility(View.VISIBLE);
                    adapter.setType(0);
                    adapter.setItems(allData);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> radioItems) {
        }

        // On failure, counters stay unchanged, so the next load-more asks again for the same page.
        // The UI keeps showing the cached stations, and a failure toast is shown.
        @Override
        public void onFailure(Throwable throwable) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            completeLoading();
            if (handler == null) return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMessageView.setVisibility(View.GONE);
                    // The empty hint appears only when nothing has been cached for stations.
                    if (stationsList != null && stationsList.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    searching = false;
                    // Any exception from the toast or adapter update is dropped, and `searching`
                    // has already been cleared above.
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Search_Failed"));
                        PodcastAdapter adapter = getResultAdapter();
                        if (adapter == null) return;
                        adapter.setType(0);
                        adapter.setItems(stationsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };
    /**
     * Receives playlist pages. Unlike the other callbacks, it merges the new page into
     * playlistsList before posting to the handler, so the merge runs on the thread the loader
     * calls back on.
     */
    final RadioDataLoader.RadioNetCallback playlistsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int page, List<RadioItem> playlists) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            searching = false;
            completeLoading();
            playlistsLoadedPage = page;
            playlistsNextPage += (playlists == null ? 0 : 1);
            // Same adopt-then-append rule as the stations cache.
            if (playlistsList == null) {
                playlistsList = playlists;
            } else {
                if (null!= playlists)
                    playlistsList.addAll(playlists);
            }
            if (handler == null) return;
            // The adapter update runs on the handler, with type 3 and the merged playlist cache.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PodcastAdapter adapter =  getResultAdapter();
                    if (adapter == null) {
                        return;
                    }
                    List<RadioItem> allData = playlistsList;

                    headerTabView.setVisibility(View.VISIBLE);
                    if (allData != null && allData.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    adapter.setType(3);
                    adapter.setItems(allData);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> radioItems) {
        }

        // Closes the dialog and, on the handler, ends the pull states, clears `searching` and
        // shows the toast. It shows the empty hint when the cache is empty but never hides it
        // here.
        @Override
        public void onFailure(Throwable throwable) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMessageView.setVisibility(View.GONE);
                    completeLoading();
                    // With cached playlists the hint keeps whatever visibility it had before.
                    if (playlistsList == null || playlistsList.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    searching = false;
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Search_Failed"));
                        PodcastAdapter adapter = getResultAdapter();
                        if (adapter == null) return;
                        adapter.setType(3);
                        adapter.setItems(playlistsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    /**
     * Receives "stationsbysong" pages for tab 1, with the same counter rule as stations and the
     * merge done on the UI thread.
     */
    final RadioDataLoader.RadioNetCallback songsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int page, List<RadioItem> songs) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            searching = false;
            completeLoading();
            songsLoadedPage = page;
            // Example: page 1 with a non-null list makes next 2; a null list leaves next
            // unchanged, so the following search stops.
            songsNextPage += (songs != null ? 1 : 0);
            if (handler == null) return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) {
                        return;
                    }
                    if (songsList == null) {
                        songsList = songs;
                    } else {
                        if (null !=  songs) songsList.addAll(songs);
                    }
                    List<RadioItem> allData = songsList;

                    headerTabView.setVisibility(View.VISIBLE);
                    if (allData != null && allData.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    adapter.setType(1);
                    adapter.setItems(allData);
                    adapter.notifyDataSetChanged();
                    // Closes the loading dialog a second time after the rows are updated on the UI
                    // thread.
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> radioItems) {
        }

        // Same failure handling as playlists, but on the UI thread, with type 1 and the songs
        // cache.
        @Override
        public void onFailure(Throwable throwable) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler == null) return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMessageView.setVisibility(View.GONE);
                    completeLoading();
                    if (songsList == null || songsList.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    searching = false;

                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Search_Failed"));
                        PodcastAdapter adapter = getResultAdapter();
                        if (adapter == null) return;
                        adapter.setType(1);
                        adapter.setItems(songsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    /**
     * Receives podcast pages for tab 2, following the stations pattern with podcast counters and
     * cache.
     */
    final RadioDataLoader.RadioNetCallback podcastsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int current, List<RadioItem> podcasts) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            searching = false;
            completeLoading();
            podcastsLoadedPage = current;
            // Here `current` is the reported page; NextPage advances only for a non-null list.
            podcastsNextPage += (podcasts != null ? 1 : 0);
            if (handler == null) return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter == null) return;
                    if (podcastsList == null) {
                        podcastsList = podcasts;
                    } else {
                        if (podcasts != null) podcastsList.addAll(podcasts);
                    }
                    List<RadioItem> allData = podcastsList;
                    if (allData != null && allData.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    headerTabView.setVisibility(View.VISIBLE);
                    adapter.setType(2);
                    adapter.setItems(allData);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> radioItems) {
        }

        // Same failure handling as songs, ending the pull states before the list and hints are
        // updated.
        @Override
        public void onFailure(Throwable throwable) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler == null) return;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    completeLoading();
                    listView.setVisibility(View.VISIBLE);
                    searchMessageView.setVisibility(View.GONE);
                    if (podcastsList == null || podcastsList.size() <= 0) {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    searching = false;
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Search_Failed"));
                        PodcastAdapter adapter = getResultAdapter();
                        if (adapter == null) return;
                        adapter.setType(2);
                        adapter.setItems(podcastsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    };

    /**
     * Clears the switcher's current fragment when this fragment leaves its activity, matching what
     * the popup's dismiss listener does.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        FragmentSwitcher.clearCurrentFragment(getActivity());
    }

    /**
     * Passes every message to the base class first, then refreshes the result rows for two message
     * kinds without changing any data.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // A fragment-hide menu message posts a refresh, which is skipped when the list or adapter
        // is not there.
        if ((data instanceof MessageMenuObject) && (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(listView==null)
                        return;
                    PodcastAdapter adapter = getResultAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            });
        }
        // A play-status update redraws the rows on the UI thread so their play state matches
        // playback.
        if ((data instanceof AlbumInfoMessage) && ((AlbumInfoMessage) data).getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PodcastAdapter adapter = getResultAdapter();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Row action handler given to each adapter. It loads the station detail for the chosen item,
     * then plays it.
     */
    PodcastAdapter.ItemActionListener itemClickListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(final int position, final List<RadioItem> data) {
            // Passes the whole data list, the chosen item and its id to the loader, and receives a
            // list in the callback.
            radioNetSearcher.loadStationDetail(data, data.get(position), data.get(position).id, new RadioDataLoader.RadioNetCallback() {
                @Override
                public void onSuccess(String url, int index, List<RadioItem> list) {
                    List<RadioItem> playItems = new ArrayList<>();
                    // The entry at the same position in the returned list is played alone, as a
                    // one-item list starting at index 0.
                    playItems.add(list.get(position));
                    RadioDataManager.getInstance(hostActivity).play(playItems, 0, new ServiceCallback() {
                        @Override
                        public void onFailure(Throwable throwable) {
                        }

                        @Override
                        public void onSuccess(Map result) {
                        }
                    });
                }

                @Override
                public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {

                }

                @Override
                public void onFailure(Throwable throwable) {}
            });
        }
    };
}
