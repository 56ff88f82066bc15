/*
 * Shows a titled grid of up to three tabs of rising items (playlists or albums) and fetches each
 * tab's entries in pages of 50 through SearchApi.requestTracks. setItems must run before the view
 * is built, because initViews reads tabItems and tabCount to label and hide tabs.
 * onActivityCreated then requests the first tab, radio changes switch tabs, and pull-up asks for
 * the next page at the tab's loaded offset. Each tab keeps its own cache list, server total and
 * loaded count, while the single loading flag and requestTab let only one request run at a time
 * and route its result back to the tab that sent it.
 */
package com.galsaza.view.pagesmsccontent.tidal.rising;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTabRisingGridViewTracks extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Built when the fragment is constructed, so it runs posts on that thread's looper. It carries
     * the 15-second dialog timeout and every adapter or tab-strip update, and finishLoading clears
     * all of them at once.
     */
    private Handler handler = new Handler();
    private RadioGroup radioGroup = null;
    private LinearLayout tabLayout;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    /**
     * Number of tabs left after setItems filters its input. It can exceed three, but only the
     * first three get buttons.
     */
    public int tabCount = 0;
    /**
     * Index of the shown tab, 0 to 2. It chooses which cache, total and loaded count each request,
     * result and click uses.
     */
    private int selectedTab = 0;
    private AlbumGridAdapter adapter = null;
    private String title = "";
    private String mediaType = "";

    /**
     * Stays null until setItems receives a non-empty list.
     */
    private List<TiDalMainBaseItem> tabItems = null;

    private Resources resources = null;

    /**
     * Set true by requestTracks and cleared by the callback or by finishLoading. While it is true,
     * every further requestTracks call returns without doing anything.
     */
    private boolean loading = false;

    /**
     * The value selectedTab held when the last request was sent. The callback compares it with
     * selectedTab to find out whether the user has switched tabs since then.
     */
    private int requestTab = 0;

    /**
     * For each tab, Total is the server total from the last non-empty page and Loaded is the skip
     * offset for the next page. A tab counts as complete once Loaded equals a non-zero Total.
     */
    private int tab0Total = 0;
    private int tab0Loaded = 0;
    private int tab1Total = 0;
    private int tab1Loaded = 0;
    private int tab2Total = 0;
    private int tab2Loaded = 0;

    /**
     * Each cache stays null until its tab's first non-empty page arrives, and after that the
     * adapter is handed these same list objects.
     */
    private List<TiDalTracksBaseItem> tab0Tracks = null;
    private List<TiDalTracksBaseItem> tab1Tracks = null;
    private List<TiDalTracksBaseItem> tab2Tracks = null;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                // Opens the search page on the back stack and hides this fragment instead of
                // replacing it, so the tab caches and counters survive the return.
                FragTiDalSearchMain f = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabRisingGridViewTracks.this);
            }
        }
    };

    /**
     * Title and media type are stored even when the list is null or empty, and in that case
     * tabItems stays null and tabCount stays 0. Only the media types "playlists" and "albums" keep
     * any items, and mediaType must not be null when items is non-empty. For example, with four
     * items of which two have hasPlaylists and media type "playlists", tabCount becomes 2.
     */
    public void setItems(List<TiDalMainBaseItem> items, String title, String media_type) {
        this.title = title;
        this.mediaType = media_type;

        if (items == null || items.size() <= 0) {
            return;
        }

        int count = items.size();
        tabItems = new ArrayList<TiDalMainBaseItem>();

        for (int i = 0; i < count; i++) {
            TiDalMainBaseItem item = items.get(i);
            if (this.mediaType.equals("playlists")) {
                if (item.hasPlaylists) {
                    tabItems.add(item);
                }
            } else if (this.mediaType.equals("albums")) {
                if (item.hasAlbums) {
                    tabItems.add(item);
                }
            }
        }

        tabCount = tabItems.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is reused when the view is recreated. It is detached from its old
        // parent first because a view that already has a parent cannot be added to another one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rising_gridview_tracks, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // The order matters: bindListeners needs the buttons and the adapter that initViews
        // creates, and refreshTheme styles the radio buttons it finds. initViews builds a new
        // adapter on every call, so the grid stays blank until updateAdapter runs again.
        initViews();
        bindListeners();
        refreshTheme();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The skip is tab0Loaded, which is 0 on first creation. On a recreated view it is already
        // the next offset, and a complete tab goes to finishLoading without sending a request.
        if (tabItems != null && tabItems.size() > 0) {
            requestTracks(tabItems.get(0).path, mediaType, tab0Loaded);
        } else {
            setEmptyVisible(rootView, true);
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) rootView.findViewById(R.id.radio_three);

        // Only indices 0 to 2 get a label, so any tabs beyond the third have no button.
        for (int i = 0; i < tabCount; i++) {
            TiDalMainBaseItem item = tabItems.get(i);
            String title = item.name;
            if (i == 0) {
                radioOne.setText(title);
            } else if (i == 1) {
                radioTwo.setText(title);
            } else if (i == 2) {
                radioThree.setText(title);
            }
        }

        // With two tabs only the third button is hidden. With zero or one tab the whole strip is
        // hidden below, and that hiding is posted to the handler.
        if (tabCount < 3) {
            radioThree.setVisibility(View.GONE);
        }

        if (tabCount <= 1) {
            hideTabLayout();
        }

        initPullableViews(rootView);
        titleView.setText(title.toUpperCase());
        this.setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);
        adapter = new AlbumGridAdapter(getActivity(), mediaType, -1);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Pull-down does not reload anything: it only ends the refresh state and clears the
        // adapter's refreshing flag.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                cancelLoading();
                pullRefreshLayout.refreshCompleted();
                if (adapter == null) {
                    return;
                }

                adapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // The load-more state is ended at once, before the request is sent. requestTracks
                // then ignores the call if a load is still running or the tab is already complete.
                pullRefreshLayout.loadmoreCompleted();
                if (tabItems == null) {
                    return;
                }
                if (selectedTab == 0) {
                    requestTracks(tabItems.get(0).path, mediaType, tab0Loaded);
                } else if (selectedTab == 1) {
                    requestTracks(tabItems.get(1).path, mediaType, tab1Loaded);
                } else if (selectedTab == 2) {
                    requestTracks(tabItems.get(2).path, mediaType, tab2Loaded);
                }
            }
        });

        // A tab whose cache holds data is shown again without any request, while an empty tab is
        // requested from offset 0. If another tab's request is still in flight, that call hits the
        // loading guard, and the callback later catches up through loadSwitchedTab.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int selectedId) {
                if (selectedId == radioOne.getId()) {
                    selectedTab = 0;

                    if (tab0Tracks != null && tab0Tracks.size() > 0) {
                        updateAdapter(tab0Tracks);
                    } else {
                        requestTracks(tabItems.get(0).path, mediaType, 0);
                    }

                } else if (selectedId == radioTwo.getId()) {
                    selectedTab = 1;

                    if (tab1Tracks != null && tab1Tracks.size() > 0) {
                        updateAdapter(tab1Tracks);
                    } else {
                        requestTracks(tabItems.get(1).path, mediaType, 0);
                    }

                } else if (selectedId == radioThree.getId()) {
                    selectedTab = 2;

                    if (tab2Tracks != null && tab2Tracks.size() > 0) {
                        updateAdapter(tab2Tracks);
                    } else {
                        requestTracks(tabItems.get(2).path, mediaType, 0);
                    }

                }

                // Moves the highlight to the new tab, whether its data came from the cache or is
                // still loading.
                selectTab(selectedTab);
            }
        });

        // pos indexes into the selected tab's cache, which is the same list the adapter holds.
        adapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                if (selectedTab == 0) {
                    FragTabGenresTracksDetail f = new FragTabGenresTracksDetail();
                    TiDalTracksBaseItem item = new TiDalTracksBaseItem();
                    // The object comes straight from the cache, so the album_id assignment changes
                    // the cached entry itself before it is handed to the detail page.
                    item = tab0Tracks.get(pos);
                    item.album_id = item.song_id;
                    f.setItem(item, mediaType);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
                } else if (selectedTab == 1) {
                    FragTabGenresTracksDetail f = new FragTabGenresTracksDetail();
                    TiDalTracksBaseItem item = new TiDalTracksBaseItem();
                    item = tab1Tracks.get(pos);
                    item.album_id = item.song_id;
                    f.setItem(item, mediaType);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
                } else if (selectedTab == 2) {
                    FragTabGenresTracksDetail f = new FragTabGenresTracksDetail();
                    TiDalTracksBaseItem item = new TiDalTracksBaseItem();
                    item = tab2Tracks.get(pos);
                    item.album_id = item.song_id;
                    f.setItem(item, mediaType);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
                }
                FragmentSwitcher.hideFragment(getActivity(), FragTabRisingGridViewTracks.this);
            }
        });
    }

    public void refreshTheme() {
        setRefreshModes();
    }

    /**
     * Whenever the theme is applied, the highlight is put back on the first tab, whatever
     * selectedTab currently holds.
     */
    private void setRefreshModes() {
        tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);

        radioOne.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

        selectTab(0);
    }

    Drawable tabBackground = null;

    /**
     * The drawable is loaded, wrapped and tinted with the accent colour only once, then kept. All
     * three backgrounds are cleared first so that one button at a time holds the shared drawable.
     * Any index outside 0 to 2 leaves no tab highlighted.
     */
    private void selectTab(int index) {
        if (tabBackground == null) {
            tabBackground = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabBackground = SkinStrings.wrapDrawable(tabBackground);
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (tabBackground != null) {
            if (index == 0) {
                radioOne.setBackground(tabBackground);
            } else if (1 == index) {
                radioTwo.setBackground(tabBackground);
            } else if (2 == index) {
                radioThree.setBackground(tabBackground);
            }
        }
    }

    /**
     * The steps run in this order: guard on loading, set loading, show the dialog, schedule the
     * 15-second dismissal, pick the icon size, record requestTab, then either stop on a complete
     * tab or send a 50-entry page request starting at skip. The completeness check looks at
     * selectedTab, not at the path argument.
     */
    private void requestTracks(final String path, final String type, int skip) {
        if (loading) {
            return;
        }

        cancelLoading();

        loading = true;

        if (AppConfig.useCustomLoadingDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;

            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        // Dismiss the loading dialog after 15 seconds at the latest
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        // Hides the empty view while a load runs. The callback shows it again if the result leaves
        // the tab with nothing.
        setEmptyVisible(rootView, false);

        // Any type other than "playlists" or "albums" sends an empty size.
        String icon_size = "";

        if (type.equals("playlists")) {
            icon_size = "320x214";
        } else if (type.equals("albums")) {
            icon_size = "160x160";
        }

        // Recorded before the completeness check, so even a skipped request marks the current tab
        // as the requester.
        requestTab = selectedTab;

        if (selectedTab == 0) {
            // The non-zero test keeps the first request from being skipped while both counters are
            // still 0. For example, with a total of 120, pages add 50, 50 and then 20, and when
            // Loaded reaches 120 further load-more calls stop here.
            if (tab0Total == tab0Loaded && tab0Total != 0) {
                this.finishLoading();
                return;
            }

            SearchApi.requestTracks("rising", path, type, icon_size, skip, 50, trackCallback);
        } else if (selectedTab == 1) {
            if (tab1Total == tab1Loaded && tab1Total != 0) {
                this.finishLoading();
                return;
            }

            SearchApi.requestTracks("rising", path, type, icon_size, skip, 50, trackCallback);
        } else if (selectedTab == 2) {
            if (tab2Total == tab2Loaded && tab2Total != 0) {
                this.finishLoading();
                return;
            }

            SearchApi.requestTracks("rising", path, type, icon_size, skip, 50, trackCallback);
        }
    }

    /**
     * Results are kept only if the tab that sent the request is still selected; otherwise they are
     * dropped and the selected tab is requested if it holds nothing. The path argument is only
     * passed on to removeDuplicates.
     */
    SearchApi.TidalTracksCallback trackCallback = new SearchApi.TidalTracksCallback() {
        // Dismisses the loading dialog, but the delayed 15-second dismissal stays scheduled and
        // still runs later.
        @Override
        public void onSuccess(String path, int total, final List<TiDalTracksBaseItem> tracks) {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            // loading is cleared before loadSwitchedTab can run, because otherwise its own
            // requestTracks call would stop at the loading guard.
            loading = false;
            loadMoreDone();

            if (handler == null) {
                return;
            }

            // For example, a tab 0 request is in flight, and the user then opens tab 1 while its
            // cache is empty. When the tab 0 page arrives, requestTab is 0 and selectedTab is 1,
            // so the page is dropped without changing tab 0's counters and tab 1 is requested from
            // offset 0.
            if (requestTab != selectedTab) {
                loadSwitchedTab();
                return;
            }

            if (selectedTab == 0) {
                // An empty page changes neither the total nor the loaded count, so the next
                // load-more asks for the same offset again. The empty view appears only when the
                // tab has nothing cached.
                if (tracks == null || tracks.size() <= 0) {
                    if (tab0Tracks == null || tab0Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                // The total is taken again from every non-empty page.
                tab0Total = total;
                // The first page's list object becomes the tab's cache, and later pages are
                // appended into it. A later page adds only entries not already present, but the
                // loaded count grows by the whole page. For example, with 50 loaded and a page
                // of 50 holding 3 repeats, the count becomes 100 and the next request skips 100.
                if (tab0Tracks == null) {
                    tab0Tracks = tracks;
                    tab0Loaded += tracks.size();
                } else {
                    // Because requestTab equals selectedTab here, removeDuplicates checks the page
                    // against this same tab's cache.
                    List<TiDalTracksBaseItem> items = removeDuplicates(path, tracks);
                    if (items != null) {
                        tab0Loaded += tracks.size();
                        tab0Tracks.addAll(items);
                    }
                }

                // Passes the cache list itself, so the adapter and the tab share one list object.
                updateAdapter(tab0Tracks);
            } else if (selectedTab == 1) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tab1Tracks == null || tab1Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                tab1Total = total;
                if (tab1Tracks == null) {
                    tab1Tracks = tracks;
                    tab1Loaded += tracks.size();
                } else {
                    List<TiDalTracksBaseItem> items = removeDuplicates(path, tracks);

                    if (items != null) {
                        tab1Loaded += tracks.size();
                        tab1Tracks.addAll(items);
                    }
                }

                updateAdapter(tab1Tracks);
            } else if (selectedTab == 2) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tab2Tracks == null || tab2Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                tab2Total = total;
                if (tab2Tracks == null) {
                    tab2Tracks = tracks;
                    tab2Loaded += tracks.size();
                } else {
                    List<TiDalTracksBaseItem> items = removeDuplicates(path, tracks);

                    if (items != null) {
                        tab2Loaded += tracks.size();
                        tab2Tracks.addAll(items);
                    }
                }

                updateAdapter(tab2Tracks);
            }
        }

        // Counters stay as they were, so a later load-more retries the same offset. loading is
        // cleared at once, while the dialog dismissal and the empty-view update are posted.
        @Override
        public void onFailure(Throwable error) {
            loading = false;
            loadMoreDone();

            if (handler == null) {
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomLoadingDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    // After the switched tab is requested, the empty view follows whatever the
                    // adapter currently holds, not any tab's cache.
                    if (requestTab != selectedTab) {
                        loadSwitchedTab();
                    }

                    if (adapter == null) {
                        return;
                    }

                    if (adapter.getData() != null && adapter.getData().size() > 0) {
                        setEmptyVisible(rootView, false);
                    } else {
                        setEmptyVisible(rootView, true);
                    }
                }
            });
        }
    };

    private void cancelLoading() {
    }

    /**
     * selectedTab values other than 0 and 1 select tab 2's cache. A non-empty cache needs no
     * request here because the radio listener has already shown it.
     */
    private void loadSwitchedTab() {
        List<TiDalTracksBaseItem> held = selectedTab == 0 ? tab0Tracks : (selectedTab == 1 ? tab1Tracks : tab2Tracks);
        if (held == null || held.size() <= 0) {
            requestTracks(tabItems.get(selectedTab).path, mediaType, 0);
        }
    }

    /**
     * Removing every pending callback also cancels the 15-second timeout and any queued adapter or
     * tab-strip posts. loading stays true until the posted runnable runs, so requests made in that
     * window are ignored.
     */
    private void finishLoading() {
        if (handler == null) {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            loadMoreDone();

            return;
        }

        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                loading = false;
                loadMoreDone();
            }
        });
    }

    /**
     * Returns the page list itself when the selected tab's cache is empty, and otherwise a new
     * list holding the page entries that are not found in the cache. Entries repeated within the
     * same page are kept, so a cache of ids {1,2,3} and a page of {3,4,4} give {4,4}.
     */
    private List<TiDalTracksBaseItem> removeDuplicates(String path, List<TiDalTracksBaseItem> tracks) {
        List<TiDalTracksBaseItem> items = null;

        if (selectedTab == 0) {
            if (tab0Tracks == null || tab0Tracks.size() == 0) {
                return tracks;
            }

            items = new ArrayList<TiDalTracksBaseItem>();

            int trackCount = tracks.size();

            for (int i = 0; i < trackCount; i++) {
                TiDalTracksBaseItem item = tracks.get(i);
                boolean contains = false;

                int count = tab0Tracks.size();
                for (int j = 0; j < count; j++) {
                    TiDalTracksBaseItem item2 = tab0Tracks.get(j);

                    // The key is chosen by the path argument, not by mediaType. In "playlists"
                    // mode the uuid is compared, and the page entry is also cast, so page entries
                    // must be TiDalPlaylistsTracksItem. Cache entries of any other type never
                    // match.
                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            String uuid1 = ((TiDalPlaylistsTracksItem) item2).uuid;
                            String uuid2 = ((TiDalPlaylistsTracksItem) item).uuid;

                            if (uuid1.equals(uuid2)) {
                                contains = true;
                                break;
                            }
                        }
                    } else {
                        // Outside "playlists" mode, entries are matched on song_id.
                        if (item2.song_id == item.song_id) {
                            contains = true;
                            break;
                        }
                    }
                }

                if (!contains) {
                    items.add(item);
                }
            }
        } else if (selectedTab == 1) {
            if (tab1Tracks == null || tab1Tracks.size() == 0) {
                return tracks;
            }

            items = new ArrayList<TiDalTracksBaseItem>();

            int trackCount = tracks.size();

            for (int i = 0; i < trackCount; i++) {
                TiDalTracksBaseItem item = tracks.get(i);
                boolean contains = false;

                int count = tab1Tracks.size();
                for (int j = 0; j < count; j++) {
                    TiDalTracksBaseItem item2 = tab1Tracks.get(j);

                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            String uuid1 = ((TiDalPlaylistsTracksItem) item2).uuid;
                            String uuid2 = ((TiDalPlaylistsTracksItem) item).uuid;

                            if (uuid1.equals(uuid2)) {
                                contains = true;
                                break;
                            }
                        }
                    } else {
                        if (item2.song_id == item.song_id) {
                            contains = true;
                            break;
                        }
                    }
                }

                if (!contains) {
                    items.add(item);
                }
            }
        } else if (selectedTab == 2) {
            if (tab2Tracks == null || tab2Tracks.size() == 0) {
                return tracks;
            }

            items = new ArrayList<TiDalTracksBaseItem>();

            int trackCount = tracks.size();

            for (int i = 0; i < trackCount; i++) {
                TiDalTracksBaseItem item = tracks.get(i);
                boolean contains = false;

                int count = tab2Tracks.size();
                for (int j = 0; j < count; j++) {
                    TiDalTracksBaseItem item2 = tab2Tracks.get(j);

                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            String uuid1 = ((TiDalPlaylistsTracksItem) item2).uuid;
                            String uuid2 = ((TiDalPlaylistsTracksItem) item).uuid;

                            if (uuid1.equals(uuid2)) {
                                contains = true;
                                break;
                            }
                        }
                    } else {
                        if (item2.song_id == item.song_id) {
                            contains = true;
                            break;
                        }
                    }
                }

                if (!contains) {
                    items.add(item);
                }
            }
        } else {
            // Any other selectedTab value returns the page unchanged.
            items = tracks;
        }

        return items;
    }

    /**
     * Setting the data and notifying are posted, so they run on the handler's looper after the
     * current callback returns. If finishLoading runs first, the post is discarded.
     */
    private void updateAdapter(final List<TiDalTracksBaseItem> tracks) {
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setData(tracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted, so a finishLoading call made before it runs would remove it along with every other
     * pending callback.
     */
    private void hideTabLayout() {
        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        super.update(arg0, arg1);

        if (arg1 instanceof MessageMenuObject) {
            MessageMenuObject obj = (MessageMenuObject) arg1;
            MessageMenuType type = obj.getType();
        }
    }
}
