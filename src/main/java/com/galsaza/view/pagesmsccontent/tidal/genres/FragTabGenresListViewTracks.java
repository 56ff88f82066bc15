/*
 * Shows up to three Tidal genre track lists as radio-button tabs over one list view, loading each
 * tab 50 tracks at a time and keeping a separate cache and offset for each tab. setGenreData must
 * run before the view is built, because initViews labels the tabs from the kept genre items and
 * onActivityCreated starts the first load. Every load goes through loadTracks, which allows one
 * request at a time, shows a loading dialog with a 20-second timeout and passes the answer to
 * apiCallback. The callback merges new, deduplicated tracks into the tab's cache and posts the
 * list to the adapter through the shared handler. Tapping a track queues the whole shown list for
 * playback, or hands it to alarm selection in alarm mode.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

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
 * Each tab's state sits in three parallel fields (tabNTracks, tabNIndex, tabNLoaded), and
 * currentTab picks which set a load, a callback or a dedupe uses. Observer lets update() repost
 * the list when a fragment-hide message arrives.
 */
public class FragTabGenresListViewTracks extends FragTidalBase implements Observer {

    private LinearLayout tabLayout;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. All
     * adapter updates and the tab-strip hide go through this queue, and showCachedTracks empties
     * the whole queue.
     */
    private Handler handler = new Handler();

    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;

    /**
     * Number of genre items kept by setGenreData. It bounds the tab-label loop and hides the tab
     * strip when it is 0 or 1, and it keeps its old value (0 at first) when setGenreData gets a
     * null or empty list.
     */
    public int trackCount = 0;

    /**
     * Ranges from 0 to 2 and is changed only by the radio listener. A load started on one tab and
     * answered after a switch is told apart by comparing it with loadingTab.
     */
    private int currentTab = 0;
    private TrackListAdapter adapter = null;
    /**
     * Shown upper-cased as the page title and used as the name of the playback source.
     */
    private String title = "";
    /**
     * Sent as the extra argument of every request, and it must equal "tracks" for setGenreData to
     * keep any genre items.
     */
    private String type = "";
    /**
     * Null until setGenreData gets a non-empty list. Entry i gives tab i both its label and the
     * path used in its requests.
     */
    private List<TiDalMainBaseItem> genreItems = null;
    private Resources resources = null;
    /**
     * Each cache stays null until its tab gets a first non-empty page. That first list is stored
     * as given, and later pages are appended to it.
     */
    private List<TiDalTracksBaseItem> tab0Tracks = null;
    private List<TiDalTracksBaseItem> tab1Tracks = null;
    private List<TiDalTracksBaseItem> tab2Tracks = null;

    /**
     * While true, loadTracks drops new calls instead of queuing them. It is cleared by either
     * callback or by the posted runnable in showCachedTracks.
     */
    private boolean loading = false;
    private int loadingTab = 0;
    /**
     * Posted 20 seconds after each load starts. If no answer comes, it calls showDefaultProgDialog
     * or closes the application loading dialog.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };
    /**
     * tabNIndex is the offset of the last page that returned tracks, and tabNLoaded is the count
     * of unique tracks cached, which is also the next offset. For example, a first page of 50
     * gives index 0 and loaded 50, and a second page of 50 new tracks gives index 50 and loaded
     * 100.
     */
    private int tab0Index = 0;
    private int tab0Loaded = 0;
    private int tab1Index = 0;
    private int tab1Loaded = 0;
    private int tab2Index = 0;
    private int tab2Loaded = 0;

    /**
     * Keeps only items whose hasTracks is set. When the list is null or empty, genreItems and
     * trackCount are left unchanged.
     */
    public void setGenreData(List<TiDalMainBaseItem> items, String title, String type) {
        this.title = title;
        this.type = type;
        if (items != null && items.size() > 0) {
            int size = items.size();
            genreItems = new ArrayList<TiDalMainBaseItem>();
            for (int i = 0; i < size; ++i) {
                TiDalMainBaseItem item = items.get(i);
                // When type is not "tracks", every item is skipped, so genreItems ends up empty
                // and trackCount becomes 0.
                if (!type.equals("tracks")) {
                    continue;
                }
                if (item.hasTracks) {
                    genreItems.add(item);
                }
            }
            trackCount = genreItems.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. It is detached from any old parent
        // first, because adding a view that already has a parent throws IllegalStateException.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_tidal_genres_listview_tracks, null);
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        // Order matters: initViews finds the views and creates the adapter, bindEvents attaches
        // listeners to them, and setupStyle colours them. Running them in another order would
        // reach null fields.
        initViews();
        bindEvents();
        setupStyle();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the first tab from offset tab0Loaded, which is 0 on a new instance. With no
        // kept genre items, the empty view is shown and nothing is requested.
        if (genreItems != null && genreItems.size() > 0) {
            loadTracks(genreItems.get(0).path, type, tab0Loaded);
        } else {
            setEmptyVisible(rootView, true);
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        this.initPageView(contentView);

        tabLayout = (LinearLayout) contentView.findViewById(R.id.tabhost_layout);
        // The tab strip starts hidden here.
        tabLayout.setVisibility(View.GONE);

        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) contentView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) contentView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) contentView.findViewById(R.id.radio_three);

        // Only the first three genre items get a tab label. Later items stay in genreItems but
        // have no button.
        for (int i = 0; i < trackCount; ++i) {
            TiDalMainBaseItem item = genreItems.get(i);
            String name = item.name;
            if (i == 0) {
                radioOne.setText(name);
            } else if (i == 1) {
                radioTwo.setText(name);
            } else if (i == 2) {
                radioThree.setText(name);
            }
        }
        // With one genre or none there is nothing to switch between, so the strip hide is posted
        // again through the handler.
        if (trackCount <= 1) {
            hideTabLayout();
        }

        initPullableViews(contentView);
        titleView.setText(title.toUpperCase());
        setEmptyText(contentView, SkinStrings.get("tidal_NO_Result"));

        // A new adapter is made on every view creation, so the list only shows content once
        // updateTrackList posts a tab's tracks.
        setEmptyVisible(rootView, false);
        adapter = new TrackListAdapter(getActivity(), -1);
        adapter.setAlarmMode(alarmMode);
        adapter.setShowMoreButton(true);

        listView.setAdapter(adapter);
    }

    /**
     * Back pops this fragment off the back stack. More adds the search main fragment into vfrag
     * and hides this fragment rather than removing it.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain fragment = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabGenresListViewTracks.this);
            }
        }
    };
    /**
     * Built once by updateTabBackground and then moved between the three radio buttons.
     */
    Drawable tabDrawable = null;

    public void bindEvents() {
        moreButton.setOnClickListener(onClickListener);
        backButton.setOnClickListener(onClickListener);
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                // Pulling down does not refetch anything; it only ends the refresh state, and the
                // cached tabs stay as they are.
                FragTabGenresListViewTracks.this.cancelPending();
                pullRefreshLayout.refreshCompleted();
                if (adapter == null) {
                    return;
                }
                adapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                pullRefreshLayout.loadmoreCompleted();
                if (genreItems == null || genreItems.isEmpty()) {
                    return;
                }
                if (currentTab == 0) {
                    loadTracks(genreItems.get(0).path, type, tab0Loaded);
                } else if (currentTab == 1) {
                    loadTracks(genreItems.get(1).path, type, tab1Loaded);
                } else if (currentTab == 2) {
                    loadTracks(genreItems.get(2).path, type, tab2Loaded);
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A tab with a non-empty cache is shown again without a request. An empty tab
                // loads from offset 0, which matches its loaded count, because that count only
                // grows when tracks are cached.
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;
                    if (tab0Tracks != null && tab0Tracks.size() > 0) {
                        updateTrackList(tab0Tracks);
                    } else {
                        loadTracks(genreItems.get(0).path, type, 0);
                    }
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;
                    if (tab1Tracks != null && tab1Tracks.size() > 0) {
                        updateTrackList(tab1Tracks);
                    } else {
                        loadTracks(genreItems.get(1).path, type, 0);
                    }
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;
                    if (tab2Tracks != null && tab2Tracks.size() > 0) {
                        updateTrackList(tab2Tracks);
                    } else {
                        loadTracks(genreItems.get(2).path, type, 0);
                    }
                }
                // Moves the highlight even when the list update is still pending or a load is in
                // flight.
                updateTabBackground(currentTab);
            }
        });

        adapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int pos) {
                // The whole list the adapter shows becomes the play queue, with pos as the start.
                // Tracks that convert to null are left out of sources.
                List<TiDalTracksBaseItem> tracks = adapter.getTracks();
                if (tracks != null && tracks.size() > 0) {
                    int size = tracks.size();
                    List<AlbumInfo> sources = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < size; ++i) {
                        TiDalTracksBaseItem item = tracks.get(i);
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(item);
                        if (albumInfo != null) {
                            sources.add(albumInfo);
                        }
                    }

                    // The source carries the current tab's path, its loaded count as the offset
                    // and a page size of 50. For example, tab 2 with 150 tracks loaded gives
                    // offset 150.
                    String searchUrl = TidalUrlBuilder.buildUrl("genres", genreItems.get(currentTab).path, type,
                            currentTab == 1 ? tab1Loaded : (currentTab == 2 ? tab2Loaded : tab0Loaded), 50);
                    SourceItemBase sourceItem = new SourceItemBase();
                    sourceItem.Name = title;
                    sourceItem.Source = "Tidal";
                    sourceItem.SearchUrl = searchUrl;
                    sourceItem.isRadio = false;

                    // Alarm mode hands over the source and queue and returns before any login
                    // lookup or playback.
                    if (alarmMode) {
                        openAlarmMusicSelect(sourceItem, sources, pos);
                        return;
                    }
                    TiDalGetUserInfoItem userInfoItem = TidalAccountManager.getInstance().getUserInfo();
                    // The login flag is set to 1 with the user id only when the account info
                    // message equals "Auto_Define". Otherwise it is 0 and no user id is set.
                    if (userInfoItem != null && userInfoItem.msg != null && userInfoItem.msg.equals("Auto_Define")) {
                        sourceItem.isLogin = 1;
                        sourceItem.userID = userInfoItem.userId;
                    } else {
                        sourceItem.isLogin = 0;
                    }
                    PlaybackService.play(sourceItem, sources, pos, new Object[0]);
                    showPlayView();
                }
            }
        });

        adapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int pos, List<TiDalTracksBaseItem> tracks) {
                // Works on the list the adapter passes in, not on adapter.getTracks(), and
                // converts it the same way as a tap does.
                if (tracks != null && tracks.size() > 0) {
                    int size = tracks.size();
                    List<AlbumInfo> sources = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < size; ++i) {
                        TiDalTracksBaseItem item = tracks.get(i);
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(item);
                        if (albumInfo != null) {
                            sources.add(albumInfo);
                        }
                    }
                    showTrackList(sources, pos);

                    // The option visibility is set before showOptionsDialog, so the dialog opens
                    // with these entries already configured and anchored to the list view.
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

    public void setupStyle() {
        setRefreshModes();
    }

    /**
     * Colours the strip and the labels, and highlights tab 0 to match the starting value of
     * currentTab.
     */
    private void setRefreshModes() {
        tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
        applyTextColors();
        updateTabBackground(0);
    }

    private void applyTextColors() {
        radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    private void updateTabBackground(int tab) {
        if (tabDrawable == null) {
            // The drawable is loaded, wrapped and tinted with the accent colour only on the first
            // call; later calls reuse it.
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = SkinStrings.wrapDrawable(tabDrawable);
            tabDrawable = SkinStrings.tintDrawable(tabDrawable, ThemeColors.colorAccent);
        }
        // Clearing all three first means the one shared drawable sits on the selected button only.
        // A tab outside 0–2 leaves no button highlighted.
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);
        if (tabDrawable != null) {
            if (tab == 0) {
                radioOne.setBackground(tabDrawable);
            } else if (1 == tab) {
                radioTwo.setBackground(tabDrawable);
            } else if (2 == tab) {
                radioThree.setBackground(tabDrawable);
            }
        }
    }

    private void hideTabLayout() {
        if (handler == null) {
            return;
        }
        // Posted rather than run directly, so it happens on the handler's thread after work
        // already queued. A later removeCallbacksAndMessages can drop it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * groupUUID is the genre path, extra is the type, and index is the offset to request. The tab
     * is taken from currentTab, not from any argument.
     */
    private void loadTracks(String groupUUID, String extra, int index) {
        if (loading) {
            return;
        }
        cancelPending();
        loading = true;
        // Records which tab this request is for, so the callbacks can tell whether the user
        // switched tabs while it was in flight.
        loadingTab = currentTab;
        if (AppConfig.useCustomLoadingDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("tidal_Loading____"));
        }
        // Removing the old timeout first keeps only one pending. After 20000 ms the dialog
        // handling in loadTimeout runs even if no answer has arrived.
        handler.removeCallbacks(loadTimeout);
        handler.postDelayed(loadTimeout, 20000L);
        setEmptyVisible(rootView, false);
        if (currentTab == 0) {
            // Stops paging once a page adds nothing new. If the page at offset 50 held only tracks
            // already cached, tab0Index becomes 50 while tab0Loaded stays 50, so the next
            // load-more shows the cache instead of requesting. Zero is excluded so a first page is
            // always requested.
            if (tab0Index == tab0Loaded && tab0Index != 0) {
                showCachedTracks();
            } else {
                // Requests 50 tracks with 320x320 images. A response that arrives after the tab
                // has changed is dropped and the current tab is loaded instead.
                SearchApi.requestTracks("genres", groupUUID, extra, "320x320", index, 50, apiCallback);
            }
        } else if (currentTab == 1) {
            if (tab1Index == tab1Loaded && tab1Index != 0) {
                showCachedTracks();
            } else {
                SearchApi.requestTracks("genres", groupUUID, extra, "320x320", index, 50, apiCallback);
            }
        } else if (currentTab == 2) {
            if (tab2Index == tab2Loaded && tab2Index != 0) {
                showCachedTracks();
            } else {
                SearchApi.requestTracks("genres", groupUUID, extra, "320x320", index, 50, apiCallback);
            }
        }
    }

    private void cancelPending() {
    }

    private void loadCurrentTabIfEmpty() {
        // Looks up the cache for currentTab, and loads that tab from offset 0 only when its cache
        // is empty and a genre item exists for it.
        List<TiDalTracksBaseItem> cached = currentTab == 1 ? tab1Tracks : (currentTab == 2 ? tab2Tracks : tab0Tracks);
        if ((cached == null || cached.isEmpty()) && genreItems != null && genreItems.size() > currentTab) {
            loadTracks(genreItems.get(currentTab).path, type, 0);
        }
    }

    /**
     * Sends no request. It empties the whole handler queue, including the pending timeout and any
     * queued list or strip updates, then posts the dialog handling and the reset of loading. Until
     * that post runs, loadTracks keeps rejecting calls.
     */
    private void showCachedTracks() {
        if (handler == null) {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            showDefaultProgDialog();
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
                showDefaultProgDialog();
            }
        });
    }

    SearchApi.TidalTracksCallback apiCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String type, final int index, final List<TiDalTracksBaseItem> tracks) {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            // loading is cleared before the tab check, so the loadTracks reached through
            // loadCurrentTabIfEmpty is not rejected.
            loading = false;
            showDefaultProgDialog();
            if (handler == null) {
                return;
            }
            if (loadingTab != currentTab) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadCurrentTabIfEmpty();
                    }
                });
                return;
            }
            if (currentTab == 0) {
                // An empty page leaves the list as it is, and shows the empty view only when this
                // tab has nothing cached. The index is not updated, so an empty first page leaves
                // tab0Index at 0 and the next call requests again.
                if (tracks == null || tracks.size() <= 0) {
                    if (tab0Tracks == null || tab0Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }
                setEmptyVisible(rootView, false);
                // Records the offset this page came from, for the cache check in loadTracks.
                tab0Index = index;
                if (tab0Tracks == null) {
                    tab0Tracks = tracks;
                    tab0Loaded += tracks.size();
                } else {
                    // Uses the type the callback reports, which shadows the field. Only tracks not
                    // yet cached are appended and counted. For example, with cached ids 1–50 and a
                    // page holding 49–60, ten tracks are added and tab0Loaded grows by 10.
                    List<TiDalTracksBaseItem> tracksFiltered = filterNewTracks(type, tracks);
                    if (tracksFiltered != null) {
                        tab0Loaded += tracksFiltered.size();
                        tab0Tracks.addAll(tracksFiltered);
                    }
                }
                // Posts this tab's cache list itself to the adapter.
                updateTrackList(tab0Tracks);
            } else if (currentTab == 1) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tab1Tracks == null || tab1Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }
                setEmptyVisible(rootView, false);
                tab1Index = index;
                if (tab1Tracks == null) {
                    tab1Tracks = tracks;
                    tab1Loaded += tracks.size();
                } else {
                    List<TiDalTracksBaseItem> tracksFiltered = filterNewTracks(type, tracks);
                    if (tracksFiltered != null) {
                        tab1Loaded += tracksFiltered.size();
                        tab1Tracks.addAll(tracksFiltered);
                    }
                }
                updateTrackList(tab1Tracks);
            } else if (currentTab == 2) {
                if (tracks == null || tracks.size() <= 0) {
                    if (tab2Tracks == null || tab2Tracks.size() <= 0) {
                        setEmptyVisible(rootView, true);
                    }
                    return;
                }
                setEmptyVisible(rootView, false);
                tab2Index = index;
                if (tab2Tracks == null) {
                    tab2Tracks = tracks;
                    tab2Loaded += tracks.size();
                } else {
                    List<TiDalTracksBaseItem> tracksFiltered = filterNewTracks(type, tracks);
                    if (tracksFiltered != null) {
                        tab2Loaded += tracksFiltered.size();
                        tab2Tracks.addAll(tracksFiltered);
                    }
                }
                updateTrackList(tab2Tracks);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // loading is cleared at once, while the dialog handling and the empty-view check are
            // posted to the handler.
            loading = false;
            showDefaultProgDialog();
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
                    // If the tab changed during the request, the new tab is loaded when it is
                    // empty. Otherwise the empty view follows whether the adapter still holds
                    // tracks, so a failed load-more keeps the shown list.
                    if (loadingTab != currentTab) {
                        loadCurrentTabIfEmpty();
                        return;
                    }
                    if (adapter == null) {
                        return;
                    }
                    if (adapter.getTracks() != null && adapter.getTracks().size() > 0) {
                        setEmptyVisible(rootView, false);
                    } else {
                        setEmptyVisible(rootView, true);
                    }
                }
            });
        }
    };

    /**
     * Returns the tracks from latest that match nothing in the current tab's cache, keeping their
     * order. It compares each new item with every cached one, does not remove repeats within
     * latest itself, and returns latest unchanged when the cache is empty.
     */
    private List<TiDalTracksBaseItem> filterNewTracks(String type, List<TiDalTracksBaseItem> latest) {
        if (currentTab == 0) {
            if (tab0Tracks == null || tab0Tracks.size() == 0) {
                return latest;
            }
            List<TiDalTracksBaseItem> newTracks = new ArrayList<>();
            int size = latest.size();
            for (int i = 0; i < size; ++i) {
                TiDalTracksBaseItem track = latest.get(i);
                boolean exists = false;
                int size2 = tab0Tracks.size();
                for (int ii = 0; ii < size2; ++ii) {
                    TiDalTracksBaseItem item = tab0Tracks.get(ii);
                    // For "playlists", items match on uuid. Each new item is cast to
                    // TiDalPlaylistsTracksItem, so such a response must hold only that type, and
                    // cached items of other types never match.
                    if (type.equals("playlists")) {
                        if (item instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) track).uuid)) {
                            exists = true;
                            break;
                        }
                    } else {
                        // Every other type matches on song_id.
                        if (item.song_id == track.song_id) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    newTracks.add(track);
                }
            }
            return newTracks;
        } else if (currentTab == 1) {
            if (tab1Tracks == null || tab1Tracks.size() == 0) {
                return latest;
            }
            List<TiDalTracksBaseItem> newTracks = new ArrayList<>();
            int size = latest.size();
            for (int i = 0; i < size; ++i) {
                TiDalTracksBaseItem track = latest.get(i);
                boolean exists = false;
                int size2 = tab1Tracks.size();
                for (int ii = 0; ii < size2; ++ii) {
                    TiDalTracksBaseItem item = tab1Tracks.get(ii);
                    if (type.equals("playlists")) {
                        if (item instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) track).uuid)) {
                            exists = true;
                            break;
                        }
                    } else {
                        if (item.song_id == track.song_id) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    newTracks.add(track);
                }
            }
            return newTracks;
        } else if (currentTab == 2) {
            if (tab2Tracks == null || tab2Tracks.size() == 0) {
                return latest;
            }
            List<TiDalTracksBaseItem> newTracks = new ArrayList<>();
            int size = latest.size();
            for (int i = 0; i < size; ++i) {
                TiDalTracksBaseItem track = latest.get(i);
                boolean exists = false;
                int size2 = tab2Tracks.size();
                for (int ii = 0; ii < size2; ++ii) {
                    TiDalTracksBaseItem item = tab2Tracks.get(ii);
                    if (type.equals("playlists")) {
                        if (item instanceof TiDalPlaylistsTracksItem
                                && ((TiDalPlaylistsTracksItem) item).uuid.equals(((TiDalPlaylistsTracksItem) track).uuid)) {
                            exists = true;
                            break;
                        }
                    } else {
                        if (item.song_id == track.song_id) {
                            exists = true;
                            break;
                        }
                    }
                }
                if (!exists) {
                    newTracks.add(track);
                }
            }
            return newTracks;
        }
        // A currentTab outside 0–2 gets latest back unfiltered.
        return latest;
    }

    /**
     * Setting the tracks and notifying the adapter run together in one posted runnable, so the
     * adapter never shows new data without being told of the change.
     */
    private void updateTrackList(final List<TiDalTracksBaseItem> tracks) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setTracks(tracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if (adapter == null) {
                return;
            }
            List<TiDalTracksBaseItem> tracks = adapter.getTracks();
            if (tracks == null || tracks.size() <= 0) {
                return;
            }
            updateTrackList(tracks);
        }
    }
}
