/*
 * Shows up to three tabs of tracks for a "rising" list, each tab tied to one item path, paging
 * tracks 50 at a time from SearchApi into a per-tab list shown through one shared
 * TrackListAdapter. setTabItems must run before the view is created, because initViews labels the
 * radio buttons from tabItems and onActivityCreated starts the first load. Tab switches, pull-up
 * paging and the first load all go through loadTracks, which is guarded by the loading flag and
 * records requestTab. trackCallback appends deduplicated results to the shown tab's list, or
 * discards them if the user switched tabs meanwhile. Tapping a track turns the shown list into
 * AlbumInfo items and hands them to PlaybackService.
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
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * As an Observer it reacts to menu messages in update(). Per-tab state lives in three parallel
 * sets of fields (tracks, total, loaded), chosen by currentTab 0 to 2.
 */
public class FragTabRisingListViewTracks extends FragTidalBase implements Observer {
    private LinearLayout tabLayout;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    /**
     * Set by setTabItems and 0 until then. With 0 no label is set and the tab bar is hidden.
     */
    public int tabCount = 0;
    /**
     * Index of the shown tab, 0 to 2; it selects which per-tab fields loadTracks, the callbacks
     * and filterNewTracks read and write.
     */
    private int currentTab = 0;
    private TrackListAdapter trackAdapter = null;
    private String title = "";
    private String listType = "";
    /**
     * Null until setTabItems gets a non-empty list. Later code indexes it by currentTab.
     */
    private List<TiDalMainBaseItem> tabItems = null;
    private Resources resources = null;
    private List<TiDalTracksBaseItem> tabOneTracks = null;
    private List<TiDalTracksBaseItem> tabTwoTracks = null;
    private List<TiDalTracksBaseItem> tabThreeTracks = null;
    /**
     * Set at the start of loadTracks and cleared by onSuccess, onFailure or the posted task in
     * useCachedTracks.
     */
    private boolean loading = false;
    /**
     * Totals come from the reply's total in onSuccess. Loaded counts double as the offset of the
     * next page.
     */
    private int tabOneTotal = 0;
    private int tabOneLoaded = 0;
    private int tabTwoTotal = 0;
    private int tabTwoLoaded = 0;
    private int tabThreeTotal = 0;
    private int tabThreeLoaded = 0;
    /**
     * The tab whose request is in flight. The callbacks compare it with currentTab to detect a tab
     * switch during the request.
     */
    private int requestTab = 0;

    /**
     * Stores title and type even for an empty list, but rebuilds tabItems only when there is at
     * least one item. Items are kept only if listType is "tracks" and hasTracks is set; any other
     * type leaves tabItems empty and tabCount 0. Example: five items whose hasTracks flags are
     * true, false, true, true, true give tabCount 4, and only the first three are labelled.
     */
    public void setTabItems(List<TiDalMainBaseItem> list, String title, String listType) {
        this.title = title;
        this.listType = listType;
        if (list == null || list.size() <= 0)
            return;
        int count = list.size();
        tabItems = new ArrayList<TiDalMainBaseItem>();
        for (int i = 0; i < count; i++) {
            TiDalMainBaseItem item = list.get(i);
            if (this.listType.equals("tracks"))
                if (item.hasTracks)
                    tabItems.add(item);
        }
        tabCount = tabItems.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and reused. On a later call the old root is detached from its
        // previous parent before being returned, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks, null);
        }
        else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // initViews must come first: bindListeners uses the buttons, radio group and adapter it
        // creates, and initTheme then marks tab 0.
        initViews();
        bindListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load uses tab 0, with its loaded count as the offset; that count is 0 on a
        // fresh fragment. With no tab items, only the empty text is shown.
        if (tabItems != null && tabItems.size() > 0) {
            loadTracks(tabItems.get(0).path, listType, tabOneLoaded);
        } else
            setEmptyVisible(rootView, true);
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

        // Labels at most the three radio buttons, from the first three tab names; indices past 2
        // are skipped.
        for (int i = 0; i < tabCount; i++) {
            String name = tabItems.get(i).name;
            if (i == 0)
                radioOne.setText(name);
            else if (i == 1)
                radioTwo.setText(name);
            else if (i == 2)
                radioThree.setText(name);
        }
        // With two tabs the third button is removed. With one or none, the whole tab bar is hidden
        // below.
        if (tabCount < 3)
            radioThree.setVisibility(View.GONE);

        initPullableViews(rootView);

        titleView.setText(title.toUpperCase());
        // hideTabLayout posts the change to the handler, so the bar goes away in a later pass of
        // the handler's queue.
        if (tabCount <= 1)
            hideTabLayout();

        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);

        // The adapter starts empty; tracks reach it only through refreshAdapter.
        trackAdapter = new TrackListAdapter(getActivity(), -1);
        trackAdapter.setShowMoreButton(true);
        listView.setAdapter(trackAdapter);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // prepareLoad has an empty body, so a pull-down only ends the pull animation and clears
        // the adapter's refreshing state. It reloads nothing.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                prepareLoad();
                pullRefreshLayout.refreshCompleted();
                if (trackAdapter == null)
                    return;
                trackAdapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {

                pullRefreshLayout.loadmoreCompleted();
                // Guards against an index past the kept tabs, for example when no tab items were
                // set.
                if (tabItems == null || currentTab >= tabItems.size())
                    return;
                if (currentTab == 0) {
                    loadTracks(tabItems.get(0).path, listType, tabOneLoaded);
                } else if (currentTab == 1) {
                    loadTracks(tabItems.get(1).path, listType, tabTwoLoaded);
                } else if (currentTab == 2) {
                    loadTracks(tabItems.get(2).path, listType, tabThreeLoaded);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // Picking a tab shows the tracks it already holds at once, or requests its first page
            // from offset 0 if it holds none. If a request is running, that call is dropped, and
            // the callback's requestTab check starts the load later.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;
                    if (tabOneTracks != null && tabOneTracks.size() > 0) {
                        refreshAdapter(tabOneTracks);
                    } else
                        loadTracks(tabItems.get(0).path, listType, 0);
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;
                    if (tabTwoTracks != null && tabTwoTracks.size() > 0) {
                        refreshAdapter(tabTwoTracks);
                    } else
                        loadTracks(tabItems.get(1).path, listType, 0);
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;
                    if (tabThreeTracks != null && tabThreeTracks.size() > 0) {
                        refreshAdapter(tabThreeTracks);
                    } else
                        loadTracks(tabItems.get(2).path, listType, 0);
                }
                // The indicator follows currentTab, so a checked id that matches no button
                // re-marks the previous tab.
                selectTab(currentTab);
            }
        });

        trackAdapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {

            @Override
            public void onTrackClick(int position) {
                // The queue is built from the adapter's whole list, not only the tapped item.
                // Items that covert2AlbumInfo turns into null are left out of rsList.
                List<TiDalTracksBaseItem> srcList = trackAdapter.getTracks();
                if (srcList == null || srcList.size() <= 0)
                    return;

                int count = srcList.size();
                List<AlbumInfo> rsList = new ArrayList<AlbumInfo>();
                for (int i = 0; i < count; i++) {
                    AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(srcList.get(i));
                    if (albumInfo != null) {
                        rsList.add(albumInfo);
                    }
                }
                // The queue URL is built from the shown tab's path and its loaded count with a
                // page size of 50.
                String url = TidalUrlBuilder.buildUrl(
                        "rising",
                        tabItems.get(currentTab).path,
                        listType,
                        currentTab == 0 ? tabOneLoaded : currentTab == 1 ? tabTwoLoaded : tabThreeLoaded,
                        50);
                SourceItemBase sourceItemBase = new SourceItemBase();
                sourceItemBase.Name = title;
                sourceItemBase.Source = "Tidal";
                sourceItemBase.SearchUrl = url;
                sourceItemBase.isRadio = false;

                // Login fields are set only when the account manager's user info carries the
                // message "Auto_Define"; userId is then passed along. Otherwise isLogin is 0 and
                // userID keeps its default.
                TiDalGetUserInfoItem tidalUserInfo = TidalAccountManager.getInstance().getUserInfo();
                if (tidalUserInfo != null && tidalUserInfo.msg != null && tidalUserInfo.msg.equals("Auto_Define")) {
                    sourceItemBase.isLogin = 1;
                    sourceItemBase.userID = tidalUserInfo.userId;
                } else {
                    sourceItemBase.isLogin = 0;
                }

                PlaybackService.playTracks(sourceItemBase, rsList, position);

                showPlayView();
            }
        });

        trackAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int position, List<TiDalTracksBaseItem> items) {
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    List<AlbumInfo> rsList = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < count; i++) {
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                        if (albumInfo != null) {
                            rsList.add(albumInfo);
                        }
                    }

                    showTrackList(rsList, position);
                    setFirstOptionVisible(false);
                    refreshAddVisibility();
                    setOptionFourVisible(true);
                    setOptionSevenVisible(true);
                    setOptionSixVisible(true);
                    showOptionsDialog(listView);
                }
            }
        });

    }

    /**
     * Back pops this fragment off the stack, first calling showDefaultProgDialog when the custom
     * dialog is configured. More adds the search page into the vfrag container and hides this
     * fragment rather than removing it, so its fields, tabs and loaded counts are kept.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useCustomProgressDialog)
                    showDefaultProgDialog();
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain func = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, func, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabRisingListViewTracks.this);
            }
        }
    };

    public void initTheme() {
        setRefreshModes();
    }

    Drawable tabIndicator = null;

    /**
     * Colors the tab bar and the radio group from colorContentBg. Each button's text gets a state
     * list built from colorSecondary and colorPrimary. Tab 0 is then marked.
     */
    private void setRefreshModes() {
        tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
        radioOne.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary,
                ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary,
                ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary,
                ThemeColors.colorPrimary));

        selectTab(0);
    }

    /**
     * The tinted indicator drawable is built on first use and then reused. All three backgrounds
     * are cleared before one is set, so only the selected tab shows it; an index outside 0 to 2
     * leaves all three cleared.
     */
    private void selectTab(int selected) {
        if (tabIndicator == null) {
            tabIndicator = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabIndicator = SkinStrings.tintDrawable(tabIndicator, ThemeColors.colorAccent);
        }
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);
        if (tabIndicator != null) {
            if (selected == 0) {
                radioOne.setBackground(tabIndicator);
            } else if (1 == selected) {
                radioTwo.setBackground(tabIndicator);
            } else if (2 == selected) {
                radioThree.setBackground(tabIndicator);
            }
        }
    }

    /**
     * offset is sent as the page start and baseUrl as the tab's path. Which tab's counters decide
     * between request and cache follows currentTab, which requestTab records for the callback.
     */
    private void loadTracks(String baseUrl, String listType, int offset) {
        // Only one request runs at a time. A pull-up during a request is dropped, not queued; a
        // tab switch is loaded once the running request ends.
        if (loading)
            return;
        this.prepareLoad();
        loading = true;
        requestTab = currentTab;
        // AppConfig decides between the custom dialog configured through dialogProgItem and the
        // application's loading dialog.
        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else
            WAApplication.instance.toggleLoadingDialog(
                    getActivity(), true,
                    SkinStrings.getString("tidal_Loading____"));

        // A delayed task closes the dialog 20 seconds later (20 * 1000 ms) whatever the request
        // does, unless useCachedTracks clears the handler first. It leaves loading unchanged.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (AppConfig.useCustomProgressDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(),
                            false, null);
            }
        }, 20 * 1000);
        setEmptyVisible(rootView, false);
        // Once every track of a tab has been loaded, no further request is made
        if (currentTab == 0) {
            // Example: total 120 and loaded 120 take the cache path. A total of 0 means no
            // non-empty reply has set it yet, so a request is made.
            if (tabOneTotal == tabOneLoaded && tabOneTotal != 0) {
                this.useCachedTracks();
            } else
                SearchApi.requestTracks(
                        "rising",
                        baseUrl,
                        listType,
                        "320x320",
                        offset,
                        50,
                        trackCallback);
        } else if (currentTab == 1) {
            // Same rule as tab 0, using tab two's counters.
            if (tabTwoTotal == tabTwoLoaded && tabTwoTotal != 0) {
                this.useCachedTracks();
            } else
                SearchApi.requestTracks(
                        "rising",
                        baseUrl,
                        listType,
                        "320x320",
                        offset,
                        50,
                        trackCallback);
        } else if (currentTab == 2) {
            // Same rule again, using tab three's counters.
            if (tabThreeTotal == tabThreeLoaded && tabThreeTotal != 0) {
                this.useCachedTracks();
            } else
                SearchApi.requestTracks(
                        "rising",
                        baseUrl,
                        listType,
                        "320x320",
                        offset,
                        50,
                        trackCallback);
        }
    }

    /**
     * Ends a load without making a request. Clearing the handler's queue also cancels the pending
     * 20-second task and any posted adapter or tab-bar updates. The posted task then closes the
     * dialog and clears loading, so the next load can run.
     */
    private void useCachedTracks() {
        if (handler == null) {
            if (AppConfig.useCustomProgressDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(),
                        false, null);
            showDefaultProgDialog();
            return;
        }
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            public void run() {
                if (AppConfig.useCustomProgressDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(),
                            false, null);
                loading = false;
                FragTabRisingListViewTracks.this.showDefaultProgDialog();
            }
        });
    }

    /**
     * One callback serves all three tabs. The reply's rootPath is passed to filterNewTracks as the
     * type that decides how items are compared.
     */
    SearchApi.TidalTracksCallback trackCallback = new SearchApi.TidalTracksCallback() {
        public void onSuccess(String rootPath, int total, List<TiDalTracksBaseItem> list) {
            if (AppConfig.useCustomProgressDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(),
                        false, null);
            // loading is cleared before the tab check, so loadSwitchedTab below can start a new
            // request.
            loading = false;
            FragTabRisingListViewTracks.this.showDefaultProgDialog();
            if (handler == null)
                return;
            // A reply for a tab the user has left is discarded. The now-shown tab is then loaded
            // from offset 0, but only if it holds no tracks.
            if (requestTab != currentTab) {
                loadSwitchedTab();
                return;
            }

            // Here currentTab equals requestTab. The first page becomes the tab's list as
            // received; later pages pass through filterNewTracks before being appended. An empty
            // page changes no counter, and shows the empty text only if the tab holds nothing.
            if (currentTab == 0) {
                if (list != null && list.size() > 0) {
                    setEmptyVisible(rootView, false);
                    tabOneTotal = total;
                    if (tabOneTracks == null) {
                        tabOneTracks = list;
                        // The loaded count grows by every item received, and it is also the
                        // offset for the next page. Example: 50 fetched with 3 already held adds
                        // 50.
                        tabOneLoaded += list.size();
                    } else {
                        List<TiDalTracksBaseItem> newTracks = filterNewTracks(rootPath, list);
                        // The shown filter never returns null, so this branch runs whenever the
                        // page was non-empty.
                        if (newTracks != null) {
                            tabOneLoaded += list.size();
                            tabOneTracks.addAll(newTracks);
                        }
                    }
                    refreshAdapter(tabOneTracks);
                } else {
                    if (tabOneTracks == null || tabOneTracks.size() <= 0)
                        setEmptyVisible(rootView, true);
                }
            } else if (currentTab == 1) {
                if (list != null && list.size() > 0) {
                    setEmptyVisible(rootView, false);
                    tabTwoTotal = total;
                    if (tabTwoTracks == null) {
                        tabTwoTracks = list;
                        tabTwoLoaded += list.size();
                    } else {
                        List<TiDalTracksBaseItem> newTracks = filterNewTracks(rootPath, list);
                        if (newTracks != null) {
                            tabTwoLoaded += list.size();
                            tabTwoTracks.addAll(newTracks);
                        }
                    }
                    refreshAdapter(tabTwoTracks);
                } else {
                    if (tabTwoTracks == null || tabTwoTracks.size() <= 0)
                        setEmptyVisible(rootView, true);
                }
            } else if (currentTab == 2) {
                if (list != null && list.size() > 0) {
                    setEmptyVisible(rootView, false);
                    tabThreeTotal = total;
                    if (tabThreeTracks == null) {
                        tabThreeTracks = list;
                        tabThreeLoaded += list.size();
                    } else {
                        List<TiDalTracksBaseItem> newTracks = filterNewTracks(rootPath, list);
                        if (newTracks != null) {
                            tabThreeLoaded += list.size();
                            tabThreeTracks.addAll(newTracks);
                        }
                    }
                    refreshAdapter(tabThreeTracks);
                } else {
                    if (tabThreeTracks == null || tabThreeTracks.size() <= 0)
                        setEmptyVisible(rootView, true);
                }
            }
        }

        // Clears loading and closes the dialog. Then, on the handler, it shows the empty text only
        // when the adapter holds no tracks. Nothing is added to the loaded count, so the next
        // pull-up retries the same offset, and a tab switched to during the request is loaded now.
        public void onFailure(Throwable error) {
            loading = false;
            FragTabRisingListViewTracks.this.showDefaultProgDialog();
            if (handler == null) {
                if (AppConfig.useCustomProgressDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(),
                            false, null);
                return;
            }
            handler.post(new Runnable() {
                public void run() {
                    if (AppConfig.useCustomProgressDialog)
                        showDefaultProgDialog();
                    else
                        WAApplication.instance.toggleLoadingDialog(getActivity(),
                                false, null);
                    if (trackAdapter == null)
                        return;
                    if (trackAdapter.getTracks() != null && trackAdapter.getTracks().size() > 0)
                        setEmptyVisible(rootView, false);
                    else
                        setEmptyVisible(rootView, true);
                    if (requestTab != currentTab)
                        loadSwitchedTab();
                }
            });
        }
    };

    // Keeps only the items that the current tab's list does not hold yet
    private List<TiDalTracksBaseItem> filterNewTracks(String type, List<TiDalTracksBaseItem> sourceList) {
        // Compares each new item with every held item: with 200 held and 50 new, that is up to
        // 10000 comparisons. For type "playlists" items match by uuid, and a held item that is not
        // a TiDalPlaylistsTracksItem never matches; for any other type they match by equal
        // song_id. Duplicates within the new page itself are kept. When the tab holds nothing,
        // sourceList itself is returned.
        List<TiDalTracksBaseItem> tmpList = sourceList;
        if (currentTab == 0) {
            if (tabOneTracks == null || tabOneTracks.size() == 0) {
                tmpList = sourceList;
            } else {
                tmpList = new ArrayList<TiDalTracksBaseItem>();
                TiDalTracksBaseItem item2 = null;
                int count2 = sourceList.size();
                for (int i = 0; i < count2; i++) {
                    item2 = sourceList.get(i);
                    boolean inA = false;
                    int count1 = tabOneTracks.size();
                    for (int j = 0; j < count1; j++) {
                        TiDalTracksBaseItem item1 = tabOneTracks.get(j);
                        boolean same = true;
                        if (type.equals("playlists")) {
                            if ((item1 instanceof TiDalPlaylistsTracksItem) && (((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item2).uuid))) {
                                same = true;
                            } else {
                                same = false;
                            }
                        } else {
                            same = item1.song_id == item2.song_id;
                        }
                        if (same) {
                            inA = true;
                            break;
                        }
                    }
                    if (!inA) {
                        tmpList.add(item2);
                    }
                }
            }
        } else if (currentTab == 1) {
            if (tabTwoTracks == null || tabTwoTracks.size() == 0) {
                tmpList = sourceList;
            } else {
                tmpList = new ArrayList<TiDalTracksBaseItem>();
                TiDalTracksBaseItem item2 = null;
                int count2 = sourceList.size();
                for (int i = 0; i < count2; i++) {
                    item2 = sourceList.get(i);
                    boolean inA = false;
                    int count1 = tabTwoTracks.size();
                    for (int j = 0; j < count1; j++) {
                        TiDalTracksBaseItem item1 = tabTwoTracks.get(j);
                        boolean same = true;
                        if (type.equals("playlists")) {
                            if ((item1 instanceof TiDalPlaylistsTracksItem) && (((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item2).uuid))) {
                                same = true;
                            } else {
                                same = false;
                            }
                        } else {
                            same = item1.song_id == item2.song_id;
                        }
                        if (same) {
                            inA = true;
                            break;
                        }
                    }
                    if (!inA) {
                        tmpList.add(item2);
                    }
                }
            }
        } else if (currentTab == 2) {
            if (tabThreeTracks == null || tabThreeTracks.size() == 0) {
                tmpList = sourceList;
            } else {
                tmpList = new ArrayList<TiDalTracksBaseItem>();
                TiDalTracksBaseItem item2 = null;
                int count2 = sourceList.size();
                for (int i = 0; i < count2; i++) {
                    item2 = sourceList.get(i);
                    boolean inA = false;
                    int count1 = tabThreeTracks.size();
                    for (int j = 0; j < count1; j++) {
                        TiDalTracksBaseItem item1 = tabThreeTracks.get(j);
                        boolean same = true;
                        if (type.equals("playlists")) {
                            if ((item1 instanceof TiDalPlaylistsTracksItem) && (((TiDalPlaylistsTracksItem) item1).uuid.equals(((TiDalPlaylistsTracksItem) item2).uuid))) {
                                same = true;
                            } else {
                                same = false;
                            }
                        } else {
                            same = item1.song_id == item2.song_id;
                        }
                        if (same) {
                            inA = true;
                            break;
                        }
                    }
                    if (!inA) {
                        tmpList.add(item2);
                    }
                }
            }
        }
        return tmpList;
    }

    /**
     * Posted to the handler so that setTracks and notifyDataSetChanged run together on the
     * handler's thread.
     */
    private void refreshAdapter(final List<TiDalTracksBaseItem> tracks) {
        if (handler == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                trackAdapter.setTracks(tracks);
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Empty body; loadTracks and the pull-down refresh both call it.
     */
    private void prepareLoad() {
    }

    /**
     * Runs when a request ends after a tab switch. A tab that already holds tracks was shown when
     * it was picked, so only an empty tab is requested, from offset 0.
     */
    private void loadSwitchedTab() {
        List<TiDalTracksBaseItem> tracks = currentTab == 0 ? tabOneTracks : currentTab == 1 ? tabTwoTracks : tabThreeTracks;
        if (tracks == null || tracks.size() <= 0)
            loadTracks(tabItems.get(currentTab).path, listType, 0);
    }

    private void hideTabLayout() {
        if (handler == null)
            return;
        handler.post(new Runnable() {
            public void run() {
                tabLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * When the menu reports a fragment hide, the adapter's own current list is posted back to it
     * to redraw. A missing or empty list is skipped, and every other message goes only to the base
     * class.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject && ((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if(trackAdapter == null) return;
           List<TiDalTracksBaseItem> tracks = trackAdapter.getTracks();
            if(tracks == null || tracks.size() <= 0) return;
            refreshAdapter(tracks);
        }
    }

}
