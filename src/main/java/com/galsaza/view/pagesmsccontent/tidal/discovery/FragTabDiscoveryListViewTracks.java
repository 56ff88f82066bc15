/*
 * Shows up to three tabs of discovery tracks. Each tab is paged from the server 50 tracks at a
 * time and keeps its own list, loaded count and total. setTabItems must run before the view is
 * built, because initViews labels the radio buttons from tabItems and tabCount. loadTracks sends
 * one request at a time, guarded by the loading flag, and records in requestTab the tab the
 * request was made for. trackListCallback then merges the page into that tab's list and pushes the
 * list to the adapter through uiHandler. Switching tabs shows the cached list or fetches its first
 * page, scrolling to the bottom fetches the next page, and tapping a track builds a play queue for
 * PlaybackService.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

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

public class FragTabDiscoveryListViewTracks extends FragTidalBase implements Observer {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * Every adapter and visibility change from the callbacks goes through it.
     */
    private Handler uiHandler = new Handler();
    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    /**
     * Number of usable tab items after filtering in setTabItems. Only the first three are ever
     * shown or loaded, because there are exactly three radio buttons.
     */
    public int tabCount = 0;
    /**
     * Index 0, 1 or 2 of the selected tab. It picks which list, counters and path loadTracks,
     * onLoadMore and the callback work on.
     */
    private int currentTab = 0;
    private TrackListAdapter adapter = null;
    private String title = "";
    private String mediaType = "";
    private LinearLayout tabLayout;
    private List<TiDalMainBaseItem> tabItems = null;
    private Resources resources = null;

    private List<TiDalTracksBaseItem> tabOneTracks = null;
    private List<TiDalTracksBaseItem> tabTwoTracks = null;
    private List<TiDalTracksBaseItem> tabThreeTracks = null;

    /**
     * True from the moment a request is sent until its callback, or finishLoading, clears it.
     * While it is set, every further loadTracks call returns without doing anything.
     */
    private boolean loading = false;
    /**
     * The tab that was current when the request went out. onSuccess compares it with currentTab so
     * that a page is never stored in the wrong tab's list.
     */
    private int requestTab = 0;
    /**
     * Fallback that hides the loading dialog if no callback arrives. loadTracks schedules it, and
     * finishLoading cancels it by clearing the handler.
     */
    private final Runnable dialogTimeout = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.isAutoDefine) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };

    /**
     * The loaded count is the number of tracks the server has returned, which is used as the next
     * request offset. The total comes from the last nonempty response.
     */
    private int tabOneTotal = 0;
    private int tabOneLoaded = 0;

    private int tabTwoTotal = 0;
    private int tabTwoLoaded = 0;

    private int tabThreeTotal = 0;
    private int tabThreeLoaded = 0;

    /**
     * Keeps only items that have tracks, and only when mediaType is "tracks". Any other media type
     * leaves an empty list and tabCount 0, so onActivityCreated shows the empty view. A null or
     * empty input leaves tabItems and tabCount as they were.
     */
    public void setTabItems(List<TiDalMainBaseItem> tabItems, String title, String mediaType) {
        this.title = title;
        this.mediaType = mediaType;
        if (tabItems != null && tabItems.size() > 0) {
            int count = tabItems.size();
            this.tabItems = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                TiDalMainBaseItem item = tabItems.get(i);
                if (this.mediaType.equals("tracks") && item.hasTracks) {
                    this.tabItems.add(item);
                }
            }
            this.tabCount = this.tabItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused. When it comes back, it is detached from its
        // old parent first, because a view that still has a parent cannot be added to a new
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks,
                    null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // These steps run on every view creation, so listeners and a new adapter are set up again
        // each time. The per-tab lists and counters survive, because they are fields.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first tab is requested at tabOneLoaded rather than 0. On a later view creation this
        // continues from the next page, or skips the request if the tab's total is already
        // reached.
        if (tabItems != null && tabItems.size() > 0) {
            loadTracks(tabItems.get(0).path, this.mediaType, this.tabOneLoaded);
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

        tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) rootView.findViewById(R.id.radio_three);

        // Labels the radio buttons from the filtered items in order. Items past index 2 have no
        // button and are ignored.
        for (int i = 0; i < tabCount; i++) {
            TiDalMainBaseItem item = tabItems.get(i);
            String name = item.name;

            if (i == 0) {
                radioOne.setText(name);
            } else if (i == 1) {
                radioTwo.setText(name);
            } else if (i == 2) {
                radioThree.setText(name);
            }
        }

        // Only the third button depends on the count; the second stays visible whenever the strip
        // itself is shown.
        radioThree.setVisibility(tabCount > 2 ? View.VISIBLE : View.GONE);

        // With a single tab there is nothing to switch. The strip is hidden through a posted
        // runnable here, and hidden again directly after the page view is set up.
        if (tabCount <= 1) {
            hideTabLayout();
        }
        initPullableViews(rootView);
        titleView.setText(title.toUpperCase());

        initPageView(rootView);
        if (tabCount <= 1) {
            tabLayout.setVisibility(View.GONE);
        }
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);

        // A new adapter is attached on every view creation, so the list stays empty until the next
        // updateTrackList posts tracks into it.
        adapter = new TrackListAdapter(getActivity(), -1);
        adapter.setShowMoreButton(true);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {

        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // A pull down does not reload anything. It only ends the refresh indicator and leaves edit
        // mode in the adapter.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                clearPending();
                pullRefreshLayout.refreshCompleted();
                if (adapter == null) {
                    return;
                }
                adapter.setEditMode(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // The indicator is closed at once; the next page comes in later through
                // trackListCallback. The offset passed is the current tab's loaded count, so for
                // example a tab holding 100 tracks asks for tracks starting at 100.
                pullRefreshLayout.loadmoreCompleted();
                if (tabItems == null || tabItems.size() == 0) {
                    return;
                }
                if (currentTab == 0) {
                    loadTracks(tabItems.get(0).path, FragTabDiscoveryListViewTracks.this.mediaType, tabOneLoaded);
                } else if (currentTab == 1) {
                    loadTracks(tabItems.get(1).path, FragTabDiscoveryListViewTracks.this.mediaType, tabTwoLoaded);
                } else if (currentTab == 2) {
                    loadTracks(tabItems.get(2).path, FragTabDiscoveryListViewTracks.this.mediaType, tabThreeLoaded);
                }
            }
        });

        // A tab that already holds tracks is shown from memory. An empty tab is fetched from
        // offset 0, which matches its loaded count, because that count only grows once a nonempty
        // page has been stored. If a request is still in flight, loadTracks returns early and
        // onSuccess later fetches this tab instead.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == radioOne.getId()) {
                    currentTab = 0;
                    if (tabOneTracks != null && tabOneTracks.size() > 0) {
                        updateTrackList(tabOneTracks);
                    } else {
                        loadTracks(tabItems.get(0).path, FragTabDiscoveryListViewTracks.this.mediaType, 0);
                    }
                } else if (i == radioTwo.getId()) {
                    currentTab = 1;
                    if (tabTwoTracks != null && tabTwoTracks.size() > 0) {
                        updateTrackList(tabTwoTracks);
                    } else {
                        loadTracks(tabItems.get(1).path, FragTabDiscoveryListViewTracks.this.mediaType, 0);
                    }
                } else if (i == radioThree.getId()) {
                    currentTab = 2;
                    if (tabThreeTracks != null && tabThreeTracks.size() > 0) {
                        updateTrackList(tabThreeTracks);
                    } else {
                        loadTracks(tabItems.get(2).path, FragTabDiscoveryListViewTracks.this.mediaType, 0);
                    }
                }
                // Moves the highlight to the checked button whether the list came from memory or
                // from a new request.
                selectTab(currentTab);
            }
        });

        adapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int i) {
                // The queue is built from everything the adapter currently shows. Tracks that
                // covert2AlbumInfo turns into null are left out, and the tapped position i is
                // passed through as the start index.
                List<TiDalTracksBaseItem> items = adapter.getTracks();
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    List<AlbumInfo> playlist = new ArrayList<>();
                    for (int j = 0; j < count; j++) {
                        TiDalTracksBaseItem tiDalTrackItem = items.get(j);
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(tiDalTrackItem);
                        if (albumInfo != null) {
                            playlist.add(albumInfo);
                        }
                    }

                    // The queue source URL is built from the current tab's path and loaded count,
                    // with a page size of 50.
                    int tabLoaded = currentTab == 1 ? tabTwoLoaded : (currentTab == 2 ? tabThreeLoaded : tabOneLoaded);
                    String url = TidalUrlBuilder.buildUrl("discovery", tabItems.get(currentTab).path, mediaType, tabLoaded, 50);
                    SourceItemBase sourceItemBase = new SourceItemBase();
                    sourceItemBase.Name = title;
                    sourceItemBase.Source = "Tidal";
                    sourceItemBase.SearchUrl = url;
                    sourceItemBase.isRadio = false;
                    // The source is marked as logged in, with the user id attached, only when the
                    // stored user info carries the message "Auto_Define". In every other case
                    // isLogin is 0.
                    TiDalGetUserInfoItem userInfoItem = TidalAccountManager.getInstance().getUserInfo();
                    if (userInfoItem != null && userInfoItem.msg != null && userInfoItem.msg.equals("Auto_Define")) {
                        sourceItemBase.isLogin = 1;
                        sourceItemBase.userID = userInfoItem.userId;
                    } else {
                        sourceItemBase.isLogin = 0;
                    }

                    PlaybackService.playTracks(sourceItemBase, playlist, i, new Object[0]);
                    showPlayView();
                }
            }
        });

        adapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int i, List<TiDalTracksBaseItem> items) {
                if (items != null && items.size() > 0) {
                    int count = items.size();
                    List<AlbumInfo> playlist = new ArrayList<>();
                    for (int j = 0; j < count; j++) {
                        TiDalTracksBaseItem tiDalTrackItem = items.get(j);
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(tiDalTrackItem);
                        if (albumInfo != null) {
                            playlist.add(albumInfo);
                        }
                    }
                    showTrackList(playlist, i);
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

    @Override
    public void applyTheme() {
        setRefreshModes();
    }

    /**
     * Highlight drawable for the selected tab. It is built, wrapped and tinted with the accent
     * color once, then shared by all three buttons.
     */
    Drawable selectedBackground = null;

    /**
     * Clears all three backgrounds, then sets the highlight on the matching button. An index
     * outside 0 to 2 leaves every button without a highlight.
     */
    private void selectTab(int tabIndex) {
        if (selectedBackground == null) {
            selectedBackground = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            selectedBackground = SkinStrings.wrapDrawable(selectedBackground);
            selectedBackground = SkinStrings.tintDrawable(selectedBackground, config.ThemeColors.colorAccent);
        }

        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);

        if (selectedBackground != null) {
            if (tabIndex == 0) {
                radioOne.setBackground(selectedBackground);
            } else if (1 == tabIndex) {
                radioTwo.setBackground(selectedBackground);
            } else if (2 == tabIndex) {
                radioThree.setBackground(selectedBackground);
            }
        }
    }

    /**
     * Colors the strip and buttons from the theme. It then highlights the first tab, which changes
     * only the highlight and leaves currentTab as it is.
     */
    private void setRefreshModes() {
        tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
        radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        selectTab(0);
    }

    /**
     * Back pops this fragment off the back stack. More adds the search page into the vfrag
     * container and hides this fragment, so its lists and counters are kept in memory.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                if (AppConfig.isAutoDefine) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (view == moreButton) {
                FragTiDalSearchMain fragTiDalSearchMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTiDalSearchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabDiscoveryListViewTracks.this);
            }
        }
    };

    /**
     * Hiding is posted through uiHandler, so it runs after the current pass through initViews.
     */
    private void hideTabLayout() {
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setVisibility(View.GONE);
            }
        });
    }

    private void clearPending() {

    }

    /**
     * The path selects the server list for the tab, and offset is the index of the first track
     * wanted. The early-finish checks below use the current tab's own total and loaded counters,
     * not the offset argument.
     */
    private void loadTracks(String path, String mediaType, int offset) {
        if (loading) {
            return;
        }
        clearPending();
        loading = true;
        // Captured before the request goes out, so a tab switch during the request can be detected
        // when the answer arrives.
        requestTab = currentTab;
        if (AppConfig.isAutoDefine) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }
        // Hide the loading dialog after 20 seconds in case no response arrives
        uiHandler.removeCallbacks(dialogTimeout);
        uiHandler.postDelayed(dialogTimeout, 20000);
        // The empty view stays hidden while the request runs; the callback decides whether to show
        // it again.
        setEmptyVisible(rootView, false);

        if (currentTab == 0) {
            // A total of 0 means no nonempty page has arrived yet, so the request is still sent.
            // Otherwise the tab is complete once loaded equals total: with a total of 120, pages
            // at offsets 0, 50 and 100 bring loaded to 50, 100 and 120, and the fourth call
            // finishes without a request.
            if (tabOneTotal == tabOneLoaded && tabOneTotal != 0) {
                finishLoading();
            } else {
                // Requests 50 tracks with 320x320 images. The answer arrives in trackListCallback.
                SearchApi.requestTracks("discovery", path, mediaType, "320x320", offset, 50, trackListCallback);
            }
        } else if (currentTab == 1) {
            if (tabTwoTotal == tabTwoLoaded && tabTwoTotal != 0) {
                finishLoading();
            } else {
                SearchApi.requestTracks("discovery", path, mediaType, "320x320", offset, 50, trackListCallback);
            }
        } else if (currentTab == 2) {
            if (tabThreeTotal == tabThreeLoaded && tabThreeTotal != 0) {
                finishLoading();
            } else {
                SearchApi.requestTracks("discovery", path, mediaType, "320x320", offset, 50, trackListCallback);
            }
        }
    }

    /**
     * Ends a load that needed no request. The loading flag is reset only inside the posted
     * runnable, so loadTracks keeps returning early until that runnable has run.
     */
    private void finishLoading() {
        if (uiHandler == null) {
            if (AppConfig.isAutoDefine) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            showDefaultProgDialog();
            return;
        }
        // Clears every pending runnable and message on the handler, not only dialogTimeout. Any
        // updateTrackList or hideTabLayout runnable still waiting is dropped as well.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.isAutoDefine) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                loading = false;
                showDefaultProgDialog();
            }
        });
    }

    // Returns the tracks of the response that the current tab does not hold yet
    private List<TiDalTracksBaseItem> filterNewTracks(String path, List<TiDalTracksBaseItem> requestTracks) {
        // Each branch compares every incoming track against every held track of the current tab.
        // For example, held ids {1, 2, 3} and incoming ids {3, 4} give {4}. Duplicates inside the
        // incoming page itself are not removed. When the tab holds nothing, the incoming list
        // itself is returned.
        if (currentTab == 0) {
            if (tabOneTracks == null || tabOneTracks.size() == 0) {
                return requestTracks;
            }
            List<TiDalTracksBaseItem> filterTracks = new ArrayList<>();
            int requestCount = requestTracks.size();
            for (int i = 0; i < requestCount; i++) {
                TiDalTracksBaseItem item1 = requestTracks.get(i);
                int itemCount = tabOneTracks.size();
                boolean isContains = false;

                for (int j = 0; j < itemCount; j++) {
                    TiDalTracksBaseItem item2 = tabOneTracks.get(j);
                    // For the "playlists" path, tracks match by uuid, and only held items of the
                    // playlist track type are compared; other held items are skipped. For every
                    // other path, tracks match by numeric song_id.
                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            TiDalPlaylistsTracksItem tItem1 = (TiDalPlaylistsTracksItem) (item1);
                            TiDalPlaylistsTracksItem tItem2 = (TiDalPlaylistsTracksItem) (item2);
                            if (tItem2.uuid.equals(tItem1.uuid)) {
                                isContains = true;
                                break;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        if (item2.song_id == item1.song_id) {
                            isContains = true;
                            break;
                        }
                    }
                }
                if (!isContains) {
                    filterTracks.add(item1);
                }
            }
            return filterTracks;
        } else if (currentTab == 1) {
            if (tabTwoTracks == null || tabTwoTracks.size() == 0) {
                return requestTracks;
            }
            List<TiDalTracksBaseItem> filterTracks = new ArrayList<>();
            int requestCount = requestTracks.size();
            for (int i = 0; i < requestCount; i++) {
                TiDalTracksBaseItem item1 = requestTracks.get(i);
                int itemCount = tabTwoTracks.size();
                boolean isContains = false;
                for (int j = 0; j < itemCount; j++) {
                    TiDalTracksBaseItem item2 = tabTwoTracks.get(j);
                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            TiDalPlaylistsTracksItem tItem1 = (TiDalPlaylistsTracksItem) (item1);
                            TiDalPlaylistsTracksItem tItem2 = (TiDalPlaylistsTracksItem) (item2);
                            if (tItem2.uuid.equals(tItem1.uuid)) {
                                isContains = true;
                                break;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        if (item2.song_id == item1.song_id) {
                            isContains = true;
                            break;
                        }
                    }
                }
                if (!isContains) {
                    filterTracks.add(item1);
                }
            }
            return filterTracks;
        } else if (currentTab == 2) {
            if (tabThreeTracks == null || tabThreeTracks.size() == 0) {
                return requestTracks;
            }
            List<TiDalTracksBaseItem> filterTracks = new ArrayList<>();
            int requestCount = requestTracks.size();
            for (int i = 0; i < requestCount; i++) {
                TiDalTracksBaseItem item1 = requestTracks.get(i);
                int itemCount = tabThreeTracks.size();
                boolean isContains = false;
                for (int j = 0; j < itemCount; j++) {
                    TiDalTracksBaseItem item2 = tabThreeTracks.get(j);
                    if (path.equals("playlists")) {
                        if (item2 instanceof TiDalPlaylistsTracksItem) {
                            TiDalPlaylistsTracksItem tItem1 = (TiDalPlaylistsTracksItem) (item1);
                            TiDalPlaylistsTracksItem tItem2 = (TiDalPlaylistsTracksItem) (item2);
                            if (tItem2.uuid.equals(tItem1.uuid)) {
                                isContains = true;
                                break;
                            }
                        } else {
                            continue;
                        }
                    } else {
                        if (item2.song_id == item1.song_id) {
                            isContains = true;
                            break;
                        }
                    }
                }
                if (!isContains) {
                    filterTracks.add(item1);
                }
            }
            return filterTracks;
        }
        // Reached only for a tab index outside 0 to 2, and returns the response unfiltered.
        return requestTracks;
    }

    /**
     * Posts the list to the adapter and refreshes it on the handler's thread, so it can be called
     * from the network callback.
     */
    private void updateTrackList(List<TiDalTracksBaseItem> tracks) {
        if (uiHandler == null) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setTracks(tracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    SearchApi.TidalTracksCallback trackListCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String path, int total, List<TiDalTracksBaseItem> tracks) {
            // The dialog is dismissed and loading is cleared before anything else. That way the
            // follow-up loadTracks in the branch below is not blocked by the request that just
            // finished.
            if (AppConfig.isAutoDefine) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            loading = false;
            showDefaultProgDialog();
            if (uiHandler == null) {
                return;
            }

            // A response for a tab that is no longer current is dropped, and the current tab is
            // fetched if it holds nothing yet.
            if (requestTab != currentTab) {
                // Picks the list of the tab the user is on now. The page that just arrived belongs
                // to requestTab and is thrown away.
                List<TiDalTracksBaseItem> held = currentTab == 0 ? tabOneTracks : (currentTab == 1 ? tabTwoTracks : tabThreeTracks);
                if (held == null || held.size() == 0) {
                    loadTracks(tabItems.get(currentTab).path, mediaType, 0);
                }
                return;
            }
            if (currentTab == 0) {
                // An empty page shows the empty view only if the tab has nothing to display;
                // otherwise the tracks already shown stay. The total is updated only from nonempty
                // pages.
                if (tracks == null || tracks.size() <= 0) {
                    if (tabOneTracks == null || tabOneTracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                tabOneTotal = total;
                // The first page is kept as the tab's list itself. Later pages are filtered and
                // appended to it.
                if (tabOneTracks == null) {
                    tabOneTracks = tracks;
                    tabOneLoaded += tracks.size();
                } else {
                    // Only tracks this tab does not hold yet are appended, but the whole page
                    // advances the offset. For example, a page requested at offset 50 returns 50
                    // tracks, 3 of them already held, so tabOneLoaded becomes 100 and the next
                    // request starts at 100.
                    List<TiDalTracksBaseItem> filterItems = filterNewTracks(path, tracks);
                    if (filterItems != null) {
                        tabOneLoaded += tracks.size();
                        tabOneTracks.addAll(filterItems);
                    }
                }
                updateTrackList(tabOneTracks);
            } else if (currentTab == 1) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tabTwoTracks == null || tabTwoTracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                tabTwoTotal = total;
                if (tabTwoTracks == null) {
                    tabTwoTracks = tracks;
                    tabTwoLoaded += tracks.size();
                } else {
                    // Same merge as the first tab: only new tracks are appended, but the full page
                    // size is added to the offset.
                    List<TiDalTracksBaseItem> filterItems = filterNewTracks(path, tracks);
                    if (filterItems != null) {
                        tabTwoLoaded += tracks.size();
                        tabTwoTracks.addAll(filterItems);
                    }
                }
                updateTrackList(tabTwoTracks);
            } else if (currentTab == 2) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tabThreeTracks == null || tabThreeTracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }

                setEmptyVisible(rootView, false);
                tabThreeTotal = total;
                if (tabThreeTracks == null) {
                    tabThreeTracks = tracks;
                    tabThreeLoaded += tracks.size();
                } else {
                    // Same merge as the first tab, applied to the third tab's list and counters.
                    List<TiDalTracksBaseItem> filterItems = filterNewTracks(path, tracks);
                    if (filterItems != null) {
                        tabThreeLoaded += tracks.size();
                        tabThreeTracks.addAll(filterItems);
                    }
                }
                updateTrackList(tabThreeTracks);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // Clearing the flag allows the next scroll or tab switch to try again. The page offset
            // is unchanged, so a retry asks for the same page.
            loading = false;
            showDefaultProgDialog();
            if (uiHandler == null) {
                if (AppConfig.isAutoDefine) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.isAutoDefine) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    if (adapter == null) {
                        return;
                    }
                    // After a failure, the empty view is shown only when the adapter has no tracks
                    // to display.
                    if (adapter.getTracks() != null && adapter.getTracks().size() > 0) {
                        setEmptyVisible(rootView, false);
                    } else {
                        setEmptyVisible(rootView, true);
                    }
                }
            });
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the message first. This fragment then only reacts to
        // fragment-hide messages, by refreshing the adapter on the handler's thread.
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject menu = (MessageMenuObject) data;
            if (menu.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
