/*
 * Runs a four-tab search screen over the Tidal search service. A keyword entered in a SearchPopup
 * is searched as artists, tracks, albums or playlists, and each type keeps its own accumulated
 * result list, paging offset and total. A search method for the selected type shows a loading
 * indicator, arms a 15 s fallback and calls SearchApi.search with a page size of 50. The matching
 * callback appends the page, clears the loading flag and posts the list into the single shared
 * SearchResultAdapter, but only if that type is still selected. Two mirrored radio groups, one
 * inside the list header and one pinned above the list, switch types and either show cached
 * results or start a first fetch. Pulling up loads the next page, and tapping a row opens a detail
 * fragment or queues tracks for playback.
 */
package com.galsaza.view.pagesmsccontent.tidal.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.PullToRefreshLayout.OnRefreshListener;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.tidal.SearchResultAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTabMyMusicTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTidalArtistDetail;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * As an Observer it reacts to fragment-hide menu messages in update by redrawing the result rows.
 * All other notifications go to the base class.
 */
public class FragTiDalSearchMain extends FragTidalBase implements Observer {
    private TextView titleView;
    private Button backButton;
    private RelativeLayout searchBoxContainer;
    private RelativeLayout searchBoxLayout;
    private Button searchButton;
    /**
     * Created in onCreate, before onCreateView runs bindListeners, which installs its search and
     * dismiss listeners. onPause dismisses it so the popup does not stay over a screen that is no
     * longer active.
     */
    private SearchPopup searchTypeDialog;

    /**
     * Pinned copy of the tab bar. The scroll listener shows it only after the search box header at
     * list position 0 has scrolled off screen.
     */
    private LinearLayout topTabLayout;
    private RadioGroup tabRadioGroup;
    private RadioButton artistsRadio;
    private RadioButton tracksRadio;
    private RadioButton albumsRadio;
    private RadioButton playlistsRadio;

    private TextView emptyHintView;
    private TextView searchMsgView;
    private Button moreButton = null;

    /**
     * Second copy of the tabs, added to the list as its second header. Its inner headerTabLayout
     * stays GONE until the first search from the popup reveals it.
     */
    private View headerTabView;
    private LinearLayout headerTabLayout;
    private RadioGroup headerRadioGroup;

    /**
     * Set in onCreate and cleared after the first onActivityCreated. The startup search therefore
     * runs once per fragment instance, even when the view is rebuilt later.
     */
    private boolean firstLoad = false;
    /**
     * True from the moment a request is sent until its callback or finishLoading clears it. Every
     * search method returns at once while it is set, so a second request is not started while one
     * is pending.
     */
    private boolean loading = false;
    /**
     * The last keyword sent. Each search method compares its argument with it to decide whether to
     * clear the displayed rows, and load-more and tab switches reuse it.
     */
    private String keyword = "";
    /**
     * Sent as the page size with every request. A track tap also uses it to work out which page
     * the tapped row came from.
     */
    private final int pageSize = 50;
    /**
     * Created with the fragment, so posted work runs on the Looper of the thread that built it.
     * The callbacks route every view change through this handler.
     */
    private Handler handler = new Handler();
    /**
     * Hides the loading dialog 15 s after a search starts in case no callback arrives. Each search
     * posts it anew, so an earlier search's fallback never hides a later search's dialog.
     */
    private final Runnable searchTimeout = new Runnable() {

        @Override
        public void run() {
            // When useProgDialog is set, the base-class dialog path is taken. Otherwise the
            // application-wide loading dialog is switched off. The same two-way choice recurs
            // throughout the file.
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };
    /**
     * Filled from the application in initViews.
     */
    private Resources resources = null;

    // 0: artists, 1: tracks, 2: albums, 3: playlists
    private int searchType = 0;

    /**
     * Per-type paging state. Each offset counts the items received so far. Each total holds the
     * int that the last successful callback for that type returned. A search method stops sending
     * requests once the two are equal and the total is not zero.
     */
    private int artistsTotal = 0;
    private int artistsOffset = 0;
    private int tracksTotal = 0;
    private int tracksOffset = 0;
    private int albumsTotal = 0;
    private int albumsOffset = 0;
    private int playlistsTotal = 0;
    private int playlistsOffset = 0;
    /**
     * Accumulated results per type. The first page's list object is adopted as it is, and later
     * pages are appended with addAll. resetResults clears these lists in place rather than setting
     * them to null.
     */
    private List<TiDalTracksBaseItem> artistsList = null;
    private List<TiDalTracksBaseItem> tracksList = null;
    private List<TiDalTracksBaseItem> albumsList = null;
    private List<TiDalTracksBaseItem> playlistsList = null;

    /**
     * Tinted tab highlight. updateTabBackground builds it on first use and reuses it for every
     * selection afterwards.
     */
    private Drawable selectedBackground = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The popup must exist before onCreateView, because bindListeners attaches its search and
        // dismiss listeners without a null check.
        searchTypeDialog = new SearchPopup(getActivity(), "tidal_search");
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so the list, its two header views and
        // the adapter survive back navigation. initViews therefore runs only on the first
        // inflation, which keeps the headers from being added twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_search_main, null);
            initViews();
        } else {
            // A reused view may still be attached to the container from the previous pass. A View
            // can have only one parent, so it is detached here before being returned again.
            if (rootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
            }
        }

        // Listeners and theme are reapplied on every pass, including when the view is reused.
        bindListeners();
        applyTheme();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created only once. getCurrentAdapter returns null both before the first
        // setAdapter and when the list is missing, so this check also covers the first pass.
        if (getCurrentAdapter() == null) {
            SearchResultAdapter adapter = createAdapter();
            listView.setAdapter(adapter);
        }

        // After the first pass the list is simply made visible again. On the first pass, a
        // non-blank keyword is trimmed and an artists search starts, artists being the default
        // tab. Because the trimmed keyword equals the stored one, searchArtists does not clear any
        // rows.
        if (!this.firstLoad) {
            listView.setVisibility(View.VISIBLE);
        } else {
            if (this.keyword != null && this.keyword.trim().length() > 0) {
                keyword = keyword.trim();
                searchArtists(keyword);
            }

            this.firstLoad = false;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Closes an open search popup when the screen pauses, so it is not left showing over
        // another page.
        if (searchTypeDialog != null && searchTypeDialog.isShowing()) {
            searchTypeDialog.dismiss();
        }
    }

    @Override
    public void initViews() {
        // Looks up every view, sets skin texts, builds the two list headers and chooses the start
        // message from connectivity. The tab bars start hidden.
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
        topTabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        artistsRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
        playlistsRadio = (RadioButton) rootView.findViewById(R.id.radio_four);
        // Tab labels come from skin strings and are upper-cased. The header copy below gets the
        // same four labels, set by child index.
        artistsRadio.setText(SkinStrings.getString("tidal_Artists").toUpperCase());
        tracksRadio.setText(SkinStrings.getString("tidal_Tracks").toUpperCase());
        albumsRadio.setText(SkinStrings.getString("tidal_Albums").toUpperCase());
        playlistsRadio.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
        searchMsgView = (TextView) rootView.findViewById(R.id.vsearch_msg);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button starts disabled and invisible, and nothing in this class turns it back
        // on.
        moreButton.setEnabled(false);
        moreButton.setVisibility(View.INVISIBLE);
        emptyHintView.setText(SkinStrings.getString("tidal_NO_Result"));
        // These base-class setup calls run before the header views are added to listView below.
        initPageView(rootView);
        initPullableViews(rootView);
        // Wi-Fi switched on or any connected network (such as mobile data) counts as online. This
        // decides which message and icon are shown, not whether a search can run.
        WifiManager wifiManager = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        boolean isConnected = wifiManager.isWifiEnabled() || NetworkUtils2.isNetworkConnected();
        if (isConnected) {
            // Html.fromHtml renders the two skin strings as two lines separated by a br tag, with
            // the second line grey through a font tag.
            searchMsgView.setText(Html.fromHtml(String.format("%s <br> %s", SkinStrings.getString("tidal_Find_your_favorite_music"), "<font color=#999999>" + SkinStrings.getString("tidal_Search_for_artists_tracks_albums_playlists") + "</font>")));
            Drawable d = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_available_search_an");

            if (d != null) {
                // setCompoundDrawables draws nothing unless bounds are set, so the bounds take the
                // drawable's minimum size. The icon is placed above the text. A missing skin
                // drawable simply leaves the message without an icon.
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                searchMsgView.setCompoundDrawables(null, d, null, null);
            }
        } else {
            searchMsgView.setText(SkinStrings.getString("tidal_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));
            Drawable d = SkinStrings.getDrawable(WAApplication.instance, 0, "icon_not_available_search_an");
            if (d != null) {
                d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
                searchMsgView.setCompoundDrawables(null, d, null, null);
            }
        }

        // The search box becomes the list's first header at position 0. Tapping its inner layout
        // opens the popup rather than editing text in place.
        View headerSearchView = View.inflate(getActivity(),
                R.layout.item_ttpod_search_box, null);
        this.searchBoxContainer = (RelativeLayout) headerSearchView.findViewById(R.id.relayout1);
        this.searchBoxLayout = (RelativeLayout) headerSearchView
                .findViewById(R.id.vsearch_box);
        this.searchButton = (Button) headerSearchView
                .findViewById(R.id.vearch_btn);
        this.searchButton.setHint(SkinStrings.getString("tidal_Search"));
        this.searchButton.setTextColor(Color.BLACK);
        this.searchButton.setHintTextColor(WAApplication.instance.getResources().getColor(R.color.gray));
        // Header dividers are turned off so no line is drawn between the search box, the tab
        // header and the first result row.
        listView.addHeaderView(headerSearchView);
        listView.setHeaderDividersEnabled(false);

        // The tab copy becomes the second header at position 1. Its four radio buttons are reached
        // by child index 0 to 3, and that order must match the searchType numbering used by both
        // tab listeners and updateTabBackground.
        headerTabView = LayoutInflater.from(getActivity()).inflate(
                R.layout.item_tab_radiogroup_4_radiobtns, null);
        headerTabLayout = (LinearLayout) headerTabView.findViewById(R.id.tabhost_layout);
        headerRadioGroup = (RadioGroup) headerTabView.findViewById(R.id.radiogroup);
        ((RadioButton) headerRadioGroup.getChildAt(0)).setText(SkinStrings.getString("tidal_Artists").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(1)).setText(SkinStrings.getString("tidal_Tracks").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(2)).setText(SkinStrings.getString("tidal_Albums").toUpperCase());
        ((RadioButton) headerRadioGroup.getChildAt(3)).setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
        // Kept hidden until onSearch reveals it, so no tabs appear before a keyword exists. The
        // pinned top copy and the empty hint also start hidden.
        this.headerTabLayout.setVisibility(View.GONE);
        listView.addHeaderView(headerTabView);
        topTabLayout.setVisibility(View.GONE);
        emptyHintView.setVisibility(View.GONE);

        titleView.setText(SkinStrings.getString("tidal_Tidal_Search").toUpperCase());
    }

    @Override
    public void bindListeners() {
        // Pops this fragment off the back stack through FragmentSwitcher. On the useProgDialog
        // path, showDefaultProgDialog is called first.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // Keeps the two tab bars in step. The checked id selects the type, and then the pinned
        // button at the same index as searchType is checked. That check fires the pinned group's
        // listener once. A button that is already checked does not fire again, so the echo stops
        // there, and the repeated selectSearchType call meets either the loading flag or the
        // cached list.
        headerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectSearchType(checkedId);
                RadioButton btn = (RadioButton) tabRadioGroup.getChildAt(searchType);
                if (btn != null) {
                    btn.setChecked(true);
                }
            }
        });

        // Mirror of the header listener, going the other way. It selects the type from the pinned
        // group's id, then checks the header button at index searchType.
        tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectSearchType(checkedId);
                RadioButton btn = (RadioButton) headerRadioGroup.getChildAt(searchType);
                if (btn != null) {
                    btn.setChecked(true);
                }
            }
        });

        searchTypeDialog
                .setSearchPopupListener(new SearchPopup.SearchPopupListener() {

                    @Override
                    public void onSearch(
                            HistoryItem historyItem) {
                        // Each popup search starts fresh. The tabs are revealed, every type's list
                        // and offset is cleared, and the key is shown on the search button. Only
                        // the selected type is fetched; the other tabs fetch lazily when the user
                        // picks them.
                        headerTabLayout.setVisibility(View.VISIBLE);
                        // Totals are not reset. The next successful page overwrites its type's
                        // total before any comparison, and an offset of 0 against a nonzero total
                        // still lets the first request go out.
                        resetResults();
                        searchButton
                                .setText(historyItem.searchKey);
                        if (searchType == 0) {
                            searchArtists(historyItem.searchKey);
                        } else if (1 == searchType) {
                            searchTracks(historyItem.searchKey);
                        } else if (2 == searchType) {
                            searchAlbums(historyItem.searchKey);
                        } else if (3 == searchType) {
                            searchPlaylists(historyItem.searchKey);
                        }
                    }
                });

        // Opens the popup anchored on the box and hides this fragment behind it. The popup's
        // dismiss listener then clears FragmentSwitcher's record of the current fragment.
        searchBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchTypeDialog.show(v);
                FragmentSwitcher.hideFragment(getActivity(), FragTiDalSearchMain.this);
            }
        });

        searchTypeDialog
                .setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        FragmentSwitcher.clearCurrentFragment(getActivity());
                    }
                });

        pullRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                // The pull-down refresh is completed at once and does not request anything new.
                // The rows already shown stay as they are.
                resetPending();
                pullRefreshLayout.refreshCompleted();
                SearchResultAdapter adapter = getCurrentAdapter();
                if (adapter == null)
                    return;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // The pull-up indicator closes at once, and the next page is requested for the
                // selected type with the stored keyword, starting at that type's offset. For
                // example, after two artist pages of 50, artistsOffset is 100, so the next request
                // starts at 100. When offset and total already match, the search method calls
                // finishLoading instead of sending a request.
                pullRefreshLayout.loadmoreCompleted();

                if (searchType == 0) {
                    searchArtists(keyword);
                } else if (1 == searchType) {
                    searchTracks(keyword);
                } else if (2 == searchType) {
                    searchAlbums(keyword);
                } else if (3 == searchType) {
                    searchPlaylists(keyword);
                }
            }
        });

        listView.setOnScrollListener(new ListScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                SearchResultAdapter adapter = getCurrentAdapter();
                if (adapter == null)
                    return;
            }

            // When scrolling stops, the first visible position is handed to loadItemIcon.
            public void onScrollIdle(AbsListView view, int firstVisibleItem) {
                loadItemIcon(firstVisibleItem);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Position 0 is the search box header. Once it has scrolled off, the pinned tab
                // bar is shown so the tabs stay reachable. Scrolling back to the top hides the
                // pinned bar again.
                if (firstVisibleItem >= 1) {
                    topTabLayout.setVisibility(View.VISIBLE);
                } else {
                    topTabLayout.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Chooses the icon view id that matches the selected type and looks up that view at the given
     * list position. It returns when the adapter or the matching view is absent.
     */
    private void loadItemIcon(final int index) {
        final SearchResultAdapter adapter = getCurrentAdapter();
        if (adapter == null)
            return;

        ImageView iv = null;
        if (searchType == 0) {
            iv = findImageViewByTag(listView, index, R.id.vicon1);
        } else if (searchType == 1) {
            iv = findImageViewByTag(listView, index, R.id.vicon2);
        } else if (searchType == 2) {
            iv = findImageViewByTag(listView, index, R.id.vicon3);
        } else if (searchType == 3) {
            iv = findImageViewByTag(listView, index, R.id.vicon4);
        }

        if (iv == null) {
            return;
        }

        try {
            AlbumInfo current = (AlbumInfo) adapter.getItems().get(index);
        } catch (Exception e) {

        }
    }

    /**
     * Maps a radio id from the pinned group to searchType 0 to 3. It then shows that type's cached
     * list or, when the list is null or empty, fetches its next page with the current keyword. The
     * highlight is repainted either way. An id that matches none of the four leaves searchType
     * unchanged and only repaints the current highlight.
     */
    private void selectSearchType(int checkedId) {
        if (checkedId == artistsRadio.getId()) {
            searchType = 0;
            if (this.artistsList != null && this.artistsList.size() > 0) {
                showResults(searchType, artistsList);
            } else {
                searchArtists(this.keyword);
            }
        } else if (checkedId == tracksRadio.getId()) {
            searchType = 1;
            if (this.tracksList != null && this.tracksList.size() > 0) {
                showResults(searchType, tracksList);
            } else {
                searchTracks(this.keyword);
            }
        } else if (checkedId == albumsRadio.getId()) {
            searchType = 2;
            if (this.albumsList != null && this.albumsList.size() > 0) {
                showResults(searchType, albumsList);
            } else {
                searchAlbums(this.keyword);
            }
        } else if (checkedId == playlistsRadio.getId()) {
            searchType = 3;
            if (this.playlistsList != null && this.playlistsList.size() > 0) {
                showResults(searchType, playlistsList);
            } else {
                searchPlaylists(this.keyword);
            }
        }
        updateTabBackground(searchType);
    }

    @Override
    public void applyTheme() {
        // Theming is reapplied on every onCreateView pass, so colours follow the current
        // ThemeColors values.
        setRefreshModes();
    }

    private void setRefreshModes() {
        // The more button is tinted only when both the colour state list and the skinned drawable
        // could be built. Otherwise it keeps its default look.
        Drawable moreDrawable = SkinStrings.toSkinDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_more));
        ColorStateList moreColors = SkinStrings.createColorStateList(ThemeColors.colorIcon, ThemeColors.colorSecondary);
        if (moreColors != null && moreDrawable != null) {
            moreDrawable = SkinStrings.tintDrawable(moreDrawable, moreColors);
            moreButton.setTextColor(moreColors);
            moreButton.setBackground(moreDrawable);
        }
        if (searchBoxContainer != null) {
            searchBoxContainer.setBackgroundColor(ThemeColors.colorHeaderBg);
        }
        // The content area behind the list shares the content background colour with both tab
        // bars.
        RelativeLayout rl_content = (RelativeLayout) rootView.findViewById(R.id.vcontent);

        emptyHintView.setTextColor(ThemeColors.colorOverlay);
        searchMsgView.setTextColor(ThemeColors.colorOverlay);

        topTabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        rl_content.setBackgroundColor(ThemeColors.colorContentBg);
        headerTabLayout.setBackgroundColor(ThemeColors.colorContentBg);

        applyTextColors();
        // Highlights the artists tab to match the initial searchType of 0.
        updateTabBackground(0);
    }

    private void applyTextColors() {
        // Every button in both groups gets its own state list built from the same secondary and
        // primary theme colours, so each button switches colour by its own checked state.
        artistsRadio.setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        tracksRadio.setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        albumsRadio.setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        playlistsRadio.setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

        ((RadioButton) headerRadioGroup.getChildAt(0)).setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        ((RadioButton) headerRadioGroup.getChildAt(1)).setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        ((RadioButton) headerRadioGroup.getChildAt(2)).setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        ((RadioButton) headerRadioGroup.getChildAt(3)).setTextColor(SkinStrings.createHighlightStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

    }

    /**
     * Clears all eight tab backgrounds, then puts the cached highlight on the button for type in
     * both groups. A type outside 0 to 3 leaves every tab plain.
     */
    private void updateTabBackground(int type) {
        int accentColor = ThemeColors.colorAccent;
        // Built once from the tab selector drawable, converted through the skin and tinted with
        // the accent colour. A theme change after that point does not retint it.
        if (selectedBackground == null) {
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            selectedBackground = SkinStrings.toSkinDrawable(d);
            selectedBackground = SkinStrings.tintDrawable(selectedBackground, accentColor);
        }

        artistsRadio.setBackground(null);
        tracksRadio.setBackground(null);
        albumsRadio.setBackground(null);
        playlistsRadio.setBackground(null);

        ((RadioButton) headerRadioGroup.getChildAt(0)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(1)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(2)).setBackground(null);
        ((RadioButton) headerRadioGroup.getChildAt(3)).setBackground(null);

        if (selectedBackground != null) {
            if (type == 0) {
                artistsRadio.setBackground(selectedBackground);
                ((RadioButton) headerRadioGroup.getChildAt(0)).setBackground(selectedBackground);
            } else if (1 == type) {
                tracksRadio.setBackground(selectedBackground);
                ((RadioButton) headerRadioGroup.getChildAt(1)).setBackground(selectedBackground);
            } else if (2 == type) {
                albumsRadio.setBackground(selectedBackground);
                ((RadioButton) headerRadioGroup.getChildAt(2)).setBackground(selectedBackground);
            } else if (3 == type) {
                playlistsRadio.setBackground(selectedBackground);
                ((RadioButton) headerRadioGroup.getChildAt(3)).setBackground(selectedBackground);
            }
        }
    }

    /**
     * Handles pages of artist results. onSuccess updates the shared state in the thread that
     * called it, then posts the view update. If the user has switched tabs in the meantime,
     * showSelectedType re-runs the selection for the current tab instead of showing artists.
     */
    TidalTracksCallback artistsCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(final String bParam, final int offset, List<TiDalTracksBaseItem> trackList) {
            // Stores the callback's int argument as the total that searchArtists compares against
            // artistsOffset.
            artistsTotal = offset;

            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            // Cleared before the posted update runs, so that showSelectedType, if it needs to
            // fetch another tab, is not blocked by this request.
            loading = false;
            showDefaultProgDialog();

            // For example, a first page of 50 followed by a second page of 20 moves artistsOffset
            // from 0 to 50 to 70. A null page adds nothing.
            artistsOffset += (trackList == null ? 0 : trackList.size());
            // The first page's list object becomes the stored list, and later pages are appended
            // to it.
            if (artistsList == null) {
                artistsList = trackList;
            } else {
                if (trackList != null)
                    artistsList.addAll(trackList);
            }

            // Without a handler, only the indicator is hidden. The data is kept but nothing is
            // drawn.
            if (handler == null) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    // The user has moved to another tab, so its content is shown or fetched
                    // instead of the artist rows.
                    if (searchType != 0) {
                        showSelectedType();
                        return;
                    }

                    final List<TiDalTracksBaseItem> list = FragTiDalSearchMain.this.artistsList;
                    // The empty hint appears only when no artists have been gathered at all.
                    if (list != null && list.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    // Makes sure the tab header row is visible once results arrive.
                    headerTabView.setVisibility(View.VISIBLE);
                    adapter.setSearchType(0);
                    adapter.setItems(list);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            showDefaultProgDialog();

            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);

                    if (FragTiDalSearchMain.this.artistsList != null && artistsList.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }

                    loading = false;
                    // Errors thrown while showing the toast or refreshing the adapter are caught
                    // here, and the screen keeps the state set above.
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(
                                "qingtingfm_Search_failed"));
                        SearchResultAdapter adapter = getCurrentAdapter();
                        if (adapter == null)
                            return;
                        if (searchType != 0) {
                            showSelectedType();
                            return;
                        }
                        adapter.setSearchType(0);
                        adapter.setItems(FragTiDalSearchMain.this.artistsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Same flow as the artists callback, for searchType 3. One difference: when there is no
     * handler it returns without hiding the loading dialog a second time.
     */
    final TidalTracksCallback playlistsCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(final String bParam, final int offset, List<TiDalTracksBaseItem> trackList) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loading = false;
            showDefaultProgDialog();
            // The int argument becomes the playlists total that searchPlaylists checks against
            // playlistsOffset.
            playlistsTotal = offset;
            playlistsOffset += ((trackList != null) ? trackList.size() : 0);
            if (playlistsList == null) {
                playlistsList = trackList;
            } else {
                if (trackList != null)
                    playlistsList.addAll(trackList);
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    // The user has switched tabs, so the selection for the current tab is re-run
                    // instead.
                    if (searchType != 3) {
                        showSelectedType();
                        return;
                    }

                    final List<TiDalTracksBaseItem> tracklist = FragTiDalSearchMain.this.playlistsList;
                    headerTabView.setVisibility(View.VISIBLE);

                    if (tracklist != null && tracklist.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    adapter.setSearchType(3);
                    adapter.setItems(tracklist);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);
                    showDefaultProgDialog();
                    // When cached playlists exist, the hint is left as it is. Only an empty or
                    // null cache shows it.
                    if (FragTiDalSearchMain.this.playlistsList != null && playlistsList.size() > 0) {

                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(
                                "qingtingfm_Search_failed"));
                        SearchResultAdapter adapter = getCurrentAdapter();
                        if (adapter == null)
                            return;
                        if (searchType != 3) {
                            showSelectedType();
                            return;
                        }
                        adapter.setSearchType(3);
                        adapter.setItems(FragTiDalSearchMain.this.playlistsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Same flow as the artists callback, for searchType 1. The posted update also hides the
     * loading indicator a second time, after the rows are filled.
     */
    final TidalTracksCallback tracksCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(final String bParam, final int offset, List<TiDalTracksBaseItem> trackList) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loading = false;
            showDefaultProgDialog();
            // The int argument becomes the tracks total that searchTracks compares with
            // tracksOffset.
            tracksTotal = offset;
            tracksOffset += ((trackList != null) ? trackList.size() : 0);
            if (tracksList == null) {
                tracksList = trackList;
            } else {
                if (trackList != null)
                    tracksList.addAll(trackList);
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (searchType != 1) {
                        showSelectedType();
                        return;
                    }

                    final List<TiDalTracksBaseItem> tracklist = FragTiDalSearchMain.this.tracksList;
                    headerTabView.setVisibility(View.VISIBLE);

                    if (tracklist != null && tracklist.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    adapter.setSearchType(1);
                    adapter.setItems(tracklist);
                    adapter.notifyDataSetChanged();
                    // A second hide after the rows are set, in addition to the one at the start of
                    // onSuccess.
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);
                    showDefaultProgDialog();
                    // With cached tracks, the hint keeps its current visibility. Only an empty
                    // cache shows it.
                    if (FragTiDalSearchMain.this.tracksList != null && tracksList.size() > 0) {

                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(
                                "qingtingfm_Search_failed"));
                        SearchResultAdapter adapter = getCurrentAdapter();
                        if (adapter == null)
                            return;
                        if (searchType != 1) {
                            showSelectedType();
                            return;
                        }
                        adapter.setSearchType(1);
                        adapter.setItems(FragTiDalSearchMain.this.tracksList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Same flow as the artists callback, for searchType 2.
     */
    final TidalTracksCallback albumsCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(final String bParam, final int offset, List<TiDalTracksBaseItem> trackList) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loading = false;
            showDefaultProgDialog();
            // The int argument becomes the albums total that searchAlbums compares with
            // albumsOffset.
            albumsTotal = offset;
            albumsOffset += ((trackList != null) ? trackList.size() : 0);
            if (albumsList == null) {
                albumsList = trackList;
            } else {
                if (trackList != null)
                    albumsList.addAll(trackList);
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (searchType != 2) {
                        showSelectedType();
                        return;
                    }

                    final List<TiDalTracksBaseItem> tracklist = FragTiDalSearchMain.this.albumsList;
                    if (tracklist != null && tracklist.size() > 0) {
                        emptyHintView.setVisibility(View.GONE);
                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }
                    headerTabView.setVisibility(View.VISIBLE);
                    adapter.setSearchType(2);
                    adapter.setItems(tracklist);
                    adapter.notifyDataSetChanged();
                }
            });
        }


        @Override
        public void onFailure(Throwable error) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDefaultProgDialog();
                    listView.setVisibility(View.VISIBLE);
                    searchMsgView.setVisibility(View.GONE);

                    // With cached albums, the hint keeps its current visibility. Only an empty
                    // cache shows it.
                    if (FragTiDalSearchMain.this.albumsList != null && albumsList.size() > 0) {

                    } else {
                        emptyHintView.setVisibility(View.VISIBLE);
                    }

                    loading = false;
                    try {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(
                                "qingtingfm_Search_failed"));
                        SearchResultAdapter adapter = getCurrentAdapter();
                        if (adapter == null)
                            return;
                        if (searchType != 2) {
                            showSelectedType();
                            return;
                        }
                        adapter.setSearchType(2);
                        adapter.setItems(FragTiDalSearchMain.this.albumsList);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {

                    }
                }
            });
        }
    };

    /**
     * Requests the next page of artist results for bNewKeyword. It returns at once while a request
     * is pending. A changed keyword is stored, and a clear of the displayed rows is posted. A
     * blank keyword only schedules showDefaultProgDialog after 100 ms. Otherwise it marks loading,
     * shows the indicator, re-arms the 15 s timeout, and then either finishes straight away when
     * all results are already fetched or calls SearchApi.search from artistsOffset.
     */
    private void searchArtists(String bNewKeyword) {
        if (this.loading)
            return;

        resetPending();

        // bNewKeyword must be non-null for this comparison. An unchanged keyword keeps the rows
        // already shown, which is how load-more appends to them.
        if (!bNewKeyword.equals(keyword)) {
            this.keyword = bNewKeyword;
            if (handler == null)
                return;
            // The clear is posted rather than done here, so it runs on the handler thread ahead of
            // any later posted result update.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listView == null)
                        return;
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (adapter.getItems() != null)
                        adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // A blank or whitespace keyword sends no request and leaves loading false.
        if (this.keyword.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragTiDalSearchMain.this.showDefaultProgDialog();
                }
            }, 100);
        } else {
            // Set before the request goes out, so a second call, for example from the mirrored tab
            // listener, returns early.
            loading = true;
            listView.setVisibility(View.VISIBLE);
            searchMsgView.setVisibility(View.GONE);

            // On the useProgDialog path, the base class's dialogProgItem is filled in and shown.
            // Otherwise the application-wide loading dialog is shown with a skin string.
            if (AppConfig.useProgDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
            }

            // Removing the old callback first keeps only one pending timeout, so the 15 s window
            // always counts from the latest search.
            handler.removeCallbacks(searchTimeout);
            handler.postDelayed(searchTimeout, 15 * 1000);

            // For example, a total of 120 after pages of 50, 50 and 20 gives an offset of 120, so
            // no further request is sent and finishLoading ends the load. A zero total never ends
            // paging this way, so a type's first request always goes out.
            if (artistsTotal == artistsOffset && artistsTotal != 0) {
                finishLoading();
            } else {
                // Artists and playlists ask for images sized 160x107, while tracks and albums ask
                // for 320x320.
                SearchApi.search(keyword, "artists", "160x107", artistsOffset, pageSize,
                        artistsCallback);
            }
        }
    }

    /**
     * Same flow as searchArtists, for tracks. One difference: the empty hint is hidden first, even
     * when a pending request makes the method return.
     */
    private void searchTracks(String bNewKeyword) {
        emptyHintView.setVisibility(View.GONE);
        if (this.loading)
            return;

        resetPending();

        // A changed keyword replaces the stored one for every tab and clears the rows currently
        // displayed.
        if (!bNewKeyword.equals(keyword)) {
            this.keyword = bNewKeyword;
            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listView == null)
                        return;
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (adapter.getItems() != null)
                        adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (this.keyword.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragTiDalSearchMain.this.showDefaultProgDialog();
                }
            }, 100);
        } else {
            loading = true;
            listView.setVisibility(View.VISIBLE);
            searchMsgView.setVisibility(View.GONE);
            String loadingMsg = SkinStrings.getString("tidal_Loading____");

            if (AppConfig.useProgDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, loadingMsg);
            }

            handler.removeCallbacks(searchTimeout);
            handler.postDelayed(searchTimeout, 15 * 1000);

            // All tracks have arrived once tracksOffset reaches a nonzero tracksTotal, so the call
            // only ends the loading state.
            if (tracksTotal == tracksOffset && tracksTotal != 0) {
                finishLoading();
            } else {
                // Requests pageSize tracks starting at tracksOffset. tracksCallback receives the
                // page.
                SearchApi.search(keyword, "tracks", "320x320", tracksOffset, pageSize,
                        tracksCallback);
            }
        }
    }

    /**
     * Same flow as searchTracks, for albums, including hiding the empty hint before the loading
     * check.
     */
    private void searchAlbums(String bNewKeyword) {
        emptyHintView.setVisibility(View.GONE);
        if (this.loading)
            return;

        resetPending();

        if (!bNewKeyword.equals(keyword)) {
            this.keyword = bNewKeyword;
            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listView == null)
                        return;
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (adapter.getItems() != null)
                        adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (this.keyword.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragTiDalSearchMain.this.showDefaultProgDialog();
                }
            }, 100);
        } else {

            loading = true;
            listView.setVisibility(View.VISIBLE);
            searchMsgView.setVisibility(View.GONE);
            String loadingMsg = SkinStrings.getString("tidal_Loading____");

            if (AppConfig.useProgDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, loadingMsg);
            }

            handler.removeCallbacks(searchTimeout);
            handler.postDelayed(searchTimeout, 15 * 1000);

            // A nonzero albumsTotal equal to albumsOffset means the album results are complete, so
            // no request is sent.
            if (albumsTotal == albumsOffset && albumsTotal != 0) {
                finishLoading();
            } else {
                SearchApi.search(keyword, "albums", "320x320", albumsOffset, pageSize,
                        albumsCallback);
            }
        }
    }

    /**
     * Same flow as searchTracks, for playlists, with the smaller 160x107 image size.
     */
    private void searchPlaylists(String bNewKeyword) {
        emptyHintView.setVisibility(View.GONE);
        if (this.loading)
            return;

        resetPending();

        if (!bNewKeyword.equals(keyword)) {
            this.keyword = bNewKeyword;
            if (handler == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (listView == null)
                        return;
                    SearchResultAdapter adapter = getCurrentAdapter();
                    if (adapter == null)
                        return;
                    if (adapter.getItems() != null)
                        adapter.getItems().clear();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (this.keyword.trim().length() == 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FragTiDalSearchMain.this.showDefaultProgDialog();
                }
            }, 100);
        } else {

            loading = true;
            listView.setVisibility(View.VISIBLE);
            searchMsgView.setVisibility(View.GONE);
            String loadingMsg = SkinStrings.getString("tidal_Loading____");

            if (AppConfig.useProgDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, loadingMsg);
            }

            handler.removeCallbacks(searchTimeout);
            handler.postDelayed(searchTimeout, 15 * 1000);

            // A nonzero playlistsTotal equal to playlistsOffset means the playlist results are
            // complete, so only the loading state is ended.
            if (playlistsTotal == playlistsOffset && playlistsTotal != 0) {
                finishLoading();
            } else {
                SearchApi.search(keyword, "playlists", "160x107", playlistsOffset, pageSize,
                        playlistsCallback);
            }
        }
    }

    private void resetPending() {
    }

    /**
     * Re-runs selectSearchType for the current searchType through its pinned radio button, which
     * shows the cached list or fetches. searchType must be 0 to 3 to index this array.
     */
    private void showSelectedType() {
        RadioButton[] radios = {artistsRadio, tracksRadio, albumsRadio, playlistsRadio};
        selectSearchType(radios[searchType].getId());
    }

    /**
     * Ends a search that needed no request, hiding the indicator and clearing loading.
     */
    private void finishLoading() {
        if (handler == null) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            showDefaultProgDialog();
            return;
        }
        // Drops every pending message on the handler, including the 15 s timeout and any queued
        // row clear, before posting the dialog hide and the loading reset.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                loading = false;
                showDefaultProgDialog();
            }
        });
    }

    /**
     * Builds the single adapter shared by all four tabs. The click listener branches on searchType
     * at tap time, so it must match the type whose rows are currently shown.
     */
    private SearchResultAdapter createAdapter() {
        SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
        // alarmMode comes from the base class. It sends track taps to alarm music selection
        // instead of playback.
        adapter.setAlarmMode(alarmMode);
        adapter.setItemClickListener(new SearchResultAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, List<TiDalTracksBaseItem> dataList) {
                final SearchResultAdapter adapter = getCurrentAdapter();
                if (adapter == null)
                    return;

                TiDalTracksBaseItem info = dataList.get(position);
                // An artist tap opens the artist detail fragment, built from the row's artist name
                // and id, on top of this fragment and hides this one.
                if (searchType == 0) {

                    FragTidalArtistDetail frag = new FragTidalArtistDetail();
                    TiDalMainBaseItem base = new TiDalMainBaseItem();
                    base.name = info.artist;
                    base.id = info.Singer_ID;

                    frag.setArtist(base, "artists");
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTiDalSearchMain.this);

                } else if (searchType == 1) {
                    // Every row is converted to AlbumInfo for the play queue. Rows that fail
                    // conversion are dropped, and playIndex moves down once for each dropped row
                    // before the tapped one. For example, tapping position 3 when rows 0 and 2
                    // fail gives a queue of len − 2 items and a playIndex of 1.
                    List<AlbumInfo> list = new ArrayList<>();
                    int len = dataList.size();
                    int playIndex = position;
                    for (int i = 0; i < len; i++) {
                        AlbumInfo item = TiDalTracksBaseItem.covert2AlbumInfo(dataList.get(i));
                        if (item != null) {
                            list.add(item);
                        } else if (i < position) {
                            playIndex--;
                        }
                    }
                    AlbumInfo item = TiDalTracksBaseItem.covert2AlbumInfo(info);
                    // The tapped row itself must convert, or the tap is ignored.
                    if (item == null)
                        return;
                    // Works out the page that holds the tapped row. Position 73 with a pageSize of
                    // 50 gives idx 1 and offset 50, so the queue source carries the search URL
                    // built for offset 50 and size 50.
                    int idx = position / pageSize;
                    int offset = idx * pageSize;
                    String searchUrl = TidalUrlBuilder.buildSearchUrl(keyword, offset, pageSize);
                    SourceItemBase si = new SourceItemBase();
                    si.Name = item.title;
                    si.Source = "Tidal";
                    si.SearchUrl = searchUrl;
                    si.isRadio = false;

                    // In alarm mode the queue and index go to the alarm music picker instead of
                    // playback.
                    if (alarmMode) {
                        openAlarmMusicSelect(si, list, playIndex);
                    } else {
                        TiDalGetUserInfoItem userItem = TidalAccountManager.getInstance().getUserInfo();
                        // The login flag is 1 only when stored user info exists and its msg equals
                        // the Auto_Define marker. In that case the user id travels with the
                        // source.
                        if (userItem != null && userItem.msg != null && userItem.msg.equals("Auto_Define")) {
                            si.isLogin = 1;
                            si.userID = userItem.userId;
                        } else {
                            si.isLogin = 0;
                        }
                        // Hands the queue to the playback service and shows the timed loading
                        // indicator.
                        PlaybackService.playQueue(si, list, playIndex);
                        showPlayLoading();
                    }
                    return;
                } else if (searchType == 2) {
                    // Album taps convert the row to a tracks item before opening the detail
                    // fragment. Playlist taps pass the raw row.
                    FragTabMyMusicTracksDetail fragTidalAlbum = new FragTabMyMusicTracksDetail();
                    TiDalTracksBaseItem base = TiDalTracksBaseItem.covert2TracksBaseItem(info);

                    fragTidalAlbum.setData(base, "albums", false, true);

                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTidalAlbum, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTiDalSearchMain.this);
                } else if (searchType == 3) {
                    FragTabMyMusicTracksDetail fragTidalPlaylist = new FragTabMyMusicTracksDetail();

                    fragTidalPlaylist.setData(info, "playlists", false, false);

                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTidalPlaylist, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTiDalSearchMain.this);
                }
            }
        });

        // Converts the whole list to AlbumInfo, skipping rows that fail, and hands it with the
        // tapped position to the base options menu. It then sets which options are visible and
        // opens the menu anchored on the list. A null or empty list does nothing.
        adapter.setItemLongClickListener(new SearchResultAdapter.ItemLongClickListener() {

            @Override
            public void onItemLongClick(int position,
                                        List<TiDalTracksBaseItem> dataList) {

                if (dataList != null && dataList.size() > 0) {
                    int len = dataList.size();
                    List<AlbumInfo> list = new ArrayList<AlbumInfo>();

                    for (int i = 0; i < len; i++) {
                        AlbumInfo item = TiDalTracksBaseItem.covert2AlbumInfo(dataList.get(i));
                        if (item != null) {
                            list.add(item);
                        }
                    }

                    showTrackList(list, position);
                    setFirstOptionVisible(false);
                    refreshAddVisibility();
                    setOptionFourVisible(true);
                    setOptionSevenVisible(true);
                    setOptionSixVisible(true);
                    refreshPlayNextEnabled();
                    showOptionsDialog(listView);
                }

            }
        });
        return adapter;
    }

    /**
     * Once headers are added, ListView wraps its adapter in a HeaderViewListAdapter, so the real
     * adapter is unwrapped here. With no adapter set, the cast of null yields null.
     */
    private SearchResultAdapter getCurrentAdapter() {
        if (listView == null)
            return null;
        SearchResultAdapter adapter = (SearchResultAdapter) (listView.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) listView
                .getAdapter()).getWrappedAdapter() : listView.getAdapter());
        return adapter;
    }

    /**
     * Puts one type's cached list into the shared adapter and shows the empty hint when that list
     * is null or empty.
     */
    private void showResults(int searchMainType, List<TiDalTracksBaseItem> searchItem) {
        SearchResultAdapter adapter = getCurrentAdapter();
        if (adapter == null)
            return;

        if (searchItem != null && searchItem.size() > 0) {
            emptyHintView.setVisibility(View.GONE);
        } else {
            emptyHintView.setVisibility(View.VISIBLE);
        }
        adapter.setSearchType(searchMainType);
        adapter.setItems(searchItem);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the centre menu on the host activity, which must be a MusicContentPagersActivity for
     * the cast to succeed. It then shows the loading indicator and hides it unconditionally 5 s
     * later, whether or not playback has started.
     */
    private void showPlayLoading() {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (AppConfig.useProgDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 5000);
    }

    /**
     * Zeroes the four offsets, clears the four lists in place and empties the adapter's rows.
     * Totals are kept.
     */
    private void resetResults() {
        artistsOffset = 0;
        playlistsOffset = 0;
        albumsOffset = 0;
        tracksOffset = 0;
        if (artistsList != null) {
            artistsList.clear();
        }
        if (tracksList != null) {
            tracksList.clear();
        }
        if (albumsList != null) {
            albumsList.clear();
        }
        if (playlistsList != null) {
            playlistsList.clear();
        }
        if (listView == null)
            return;
        SearchResultAdapter adapter = getCurrentAdapter();
        if (adapter == null)
            return;
        if (adapter.getItems() != null)
            adapter.getItems().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject menuObject = (MessageMenuObject) data;
            if (menuObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView == null)
                            return;
                        SearchResultAdapter adapter = getCurrentAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FragmentSwitcher.clearCurrentFragment(getActivity());
    }
}
