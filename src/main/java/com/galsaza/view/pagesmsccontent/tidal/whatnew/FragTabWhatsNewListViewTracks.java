/*
 * Shows up to three tabs of Tidal what's-new tracks. Each tab is a paged list fetched through
 * SearchApi and cached in its own fields, and a tapped track is either played or handed to alarm
 * selection. setItems must run before the view is created, because initViews labels and hides tabs
 * from the items it keeps. loadTracks sends one request at a time, guarded by the loading flag.
 * tracksCallback appends only unseen tracks to the selected tab's list and passes that list to the
 * adapter through showTracks, which posts to the fragment's handler. Tab switches, load-more pulls
 * and view recreation all read and write the same per-tab offset, count and track fields, selected
 * by currentTab.
 */
package com.galsaza.view.pagesmsccontent.tidal.whatnew;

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
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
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
 * Implements Observer so that update receives menu messages; super.update is called before this
 * class handles them.
 */
public class FragTabWhatsNewListViewTracks extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * UI changes from the request callbacks, the loading timeouts and showTracks are all posted
     * through this handler, on the looper of the thread that created the fragment.
     */
    private Handler handler = new Handler();
    private RadioGroup radioGroup = null;
    private RadioButton radioOne = null;
    private RadioButton radioTwo = null;
    private RadioButton radioThree = null;
    /**
     * Number of items kept by setItems, and 0 until then. initViews hides the third tab when this
     * is below 3, and the whole tab strip when it is 1 or less.
     */
    public int tabCount = 0;
    /**
     * Index 0 to 2 of the selected radio tab; it picks which offset, count and track list each
     * load, response and track click uses.
     */
    private int currentTab = 0;
    private TrackListAdapter trackAdapter = null;

    private String title = "";
    private String type = "";
    /**
     * Stays null until setItems gets a non-empty list; entry i gives tab i its label and its
     * request path.
     */
    private List<TiDalMainBaseItem> tabItems = null;
    private Resources resources = null;
    /**
     * True from a loadTracks call until onSuccess, onFailure or the runnable posted by
     * useCachedTracks clears it. While it is true, further loadTracks calls return at once, so a
     * tab switch or load-more made during a request sends nothing.
     */
    private boolean loading = false;
    /**
     * Tab that was selected when the pending request was sent; onSuccess compares it with
     * currentTab to spot a response that arrives after a tab switch.
     */
    private int requestTab = 0;
    /**
     * Held as one instance so that loadTracks and useCachedTracks can cancel it with
     * removeCallbacks.
     */
    private final Runnable loadingTimeout = new Runnable() {
        public void run() {
            if (AppConfig.useAutoDefineDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };
    private LinearLayout tabHostLayout;
    /**
     * Per tab, offsetN is the offset reported with the last non-empty response, and countN is the
     * number of tracks held, which is also the offset the next page is requested from. Example: a
     * first page of 50 tracks leaves offset 0 and count 50, so the next load asks from 50.
     */
    private int offset0 = 0;
    private int count0 = 0;
    private int offset1 = 0;
    private int count1 = 0;
    private int offset2 = 0;
    private int count2 = 0;
    /**
     * Per-tab caches, null until the first non-empty response. That response's list object itself
     * is kept, and later pages are appended into it.
     */
    private List<TiDalTracksBaseItem> tracks0 = null;
    private List<TiDalTracksBaseItem> tracks1 = null;
    private List<TiDalTracksBaseItem> tracks2 = null;
    /**
     * Back leaves through the back stack. More adds the search fragment into R.id.vfrag with a
     * back-stack entry and only hides this fragment, so its loaded tabs and counts remain when it
     * is shown again.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useAutoDefineDialog)
                    showDefaultProgDialog();
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain fragTabTidalSearchMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTabTidalSearchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabWhatsNewListViewTracks.this);
            }
        }
    };

    /**
     * Title and type are set first. A null or empty list then returns and leaves tabItems and
     * tabCount as they were (null and 0 on a new fragment), so onActivityCreated shows the empty
     * text. Items are kept only when typestr is "tracks" and the item has hasTracks set, so any
     * other type yields zero tabs.
     */
    public void setItems(List<TiDalMainBaseItem> items, String name, String typestr) {
        title = name;
        type = typestr;
        if (items == null)
            return;

        if (items.size() <= 0)
            return;
        int count = items.size();
        tabItems= new ArrayList<>();
        for (int i = 0; i < count; i++) {
            TiDalMainBaseItem item = items.get(i);
            if (type.equals("tracks") && item.hasTracks)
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
        // The inflated root is reused when the view is recreated. A reused root is first detached
        // from its old parent, because an Android view can have only one parent. initViews still
        // runs each time and builds a new adapter, so the list starts empty until
        // onActivityCreated shows tracks0.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_whatsnew_listview_tracks, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the first page for tab 0. count0 is 0 unless this instance already loaded tracks,
        // which a recreated view shows first.
        if (tracks0 != null && tracks0.size() > 0)
            showTracks(tracks0);
        // With no tab items nothing is requested and the empty text is shown.
        if (tabItems != null && tabItems.size() > 0)
            loadTracks(tabItems.get(0).path, type, count0);
        else
            setEmptyVisible(rootView, true);
    }

    /**
     * Reads tabCount and tabItems, so it depends on setItems having been called before the view is
     * created.
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.VISIBLE);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        radioOne = (RadioButton) rootView.findViewById(R.id.radio_one);
        radioTwo = (RadioButton) rootView.findViewById(R.id.radio_two);
        radioThree = (RadioButton) rootView.findViewById(R.id.radio_three);
        String strTitle = "";
        // Only the first three items get a tab label, each from its name.
        for (int i = 0; i < tabCount; i++) {
            String name = tabItems.get(i).name;
            strTitle = SkinStrings.formatText(name);
            if (i == 0) {
                radioOne.setText(strTitle);
            } else if (i == 1) {
                radioTwo.setText(strTitle);
            } else if (i == 2) {
                radioThree.setText(strTitle);
            }
        }

        // With exactly two tabs only the third button is hidden. With one tab or none, hideTabs
        // removes the whole strip after the view is set up.
        if (tabCount < 3)
            radioThree.setVisibility(View.GONE);

        if (tabCount <= 1)
            hideTabs();

        initPullableViews(rootView);
        titleView.setText(title.toUpperCase());

        // The empty text starts hidden. onActivityCreated, a response or a failure decides later
        // whether it shows.
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);


        // A new adapter is made on each view creation. bindListeners attaches its click and action
        // listeners, so it must run after this method.
        trackAdapter = new TrackListAdapter(getActivity(), -1);
        trackAdapter.setAlarmMode(alarmMode);
        trackAdapter.setShowMoreButton(true);

        listView.setAdapter(trackAdapter);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        // Pulling down does not reload anything. It only ends the refresh animation and clears the
        // adapter's refreshing flag.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.refreshCompleted();
                }
                if (trackAdapter == null)
                    return;
                trackAdapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // The pull animation ends before the request is made. The next page starts at the
                // selected tab's held count, and loadTracks drops the call if a request is pending
                // or the tab is already fully loaded.
                pullRefreshLayout.loadmoreCompleted();
                if (tabItems == null || currentTab >= tabItems.size())
                    return;
                if (currentTab == 0) {
                    loadTracks(tabItems.get(0).path, type, count0);
                } else if (currentTab == 1) {
                    loadTracks(tabItems.get(1).path, type, count1);
                } else if (currentTab == 2) {
                    loadTracks(tabItems.get(2).path, type, count2);
                }
            }
        });

        // A tab that already holds tracks is shown without a request, and an empty tab loads from
        // offset 0. If a request is pending, loadTracks ignores the call, and onSuccess then
        // starts the load for the newly selected tab.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == radioOne.getId()) {
                    currentTab = 0;
                    if (tracks0 != null && tracks0.size() > 0)
                        showTracks(tracks0);
                    else
                        loadTracks(tabItems.get(0).path, type, 0);
                } else if (checkedId == radioTwo.getId()) {
                    currentTab = 1;
                    if (tracks1 != null && tracks1.size() > 0)
                        showTracks(tracks1);
                    else
                        loadTracks(tabItems.get(1).path, type, 0);
                } else if (checkedId == radioThree.getId()) {
                    currentTab = 2;
                    if (tracks2 != null && tracks2.size() > 0)
                        showTracks(tracks2);
                    else
                        loadTracks(tabItems.get(2).path, type, 0);
                }
                // Moves the tinted highlight onto the chosen tab.
                updateTabBackground(currentTab);
            }
        });

        trackAdapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                // Builds the queue from every row the adapter shows, converted to AlbumInfo with
                // null conversions dropped, and passes the tapped position along.
                List<TiDalTracksBaseItem> itemList = trackAdapter.getTracks();
                if (itemList != null && itemList.size() > 0) {
                    // Tapping the track the current device already has (same title, album and
                    // artist) does not restart playback. setLoading(false) only shows the center
                    // menu.
                    if (!alarmMode && isCurrentAlbum(itemList.get(position))) {
                        setLoading(false);
                        return;
                    }

                    int count = itemList.size();
                    List<AlbumInfo> list = new ArrayList<>();
                    AlbumInfo item = null;
                    TiDalTracksBaseItem track = null;
                    for (int i = 0; i < count; i++) {
                        track = itemList.get(i);
                        item = TiDalTracksBaseItem.covert2AlbumInfo(track);
                        if (item != null)
                            list.add(item);
                    }

                    // The search URL uses the shown tab's path and held count, with a page size
                    // of 50.
                    String trackUrl = TidalUrlBuilder.buildUrl("featured", tabItems.get(currentTab).path, type,
                            currentTab == 0 ? count0 : (currentTab == 1 ? count1 : count2), 50);
                    // The queue source takes the page title as its name, is marked as Tidal and
                    // not radio, and carries the tab's search URL built above.
                    SourceItemBase sourceItemBase = new SourceItemBase();
                    sourceItemBase.Name = title;
                    sourceItemBase.Source = "Tidal";
                    sourceItemBase.SearchUrl = trackUrl;
                    sourceItemBase.isRadio = false;
                    // In alarm mode the source is named after the tapped track plus the localized
                    // What's New label, and the list goes to alarm music selection instead of
                    // playback.
                    if (alarmMode) {
                        sourceItemBase.Name = itemList.get(position).title + " - " + SkinStrings.getString("tidal_What_s_New");
                        openAlarmMusicSelect(sourceItemBase, list, position);
                    } else {
                        TiDalGetUserInfoItem userItem = TidalAccountManager.getInstance().getUserInfo();
                        // The source is marked as logged in, with the user's id, only when the
                        // account info message equals "Auto_Define"; in every other case,
                        // including no user info, isLogin is 0.
                        if (userItem != null && userItem.msg != null && userItem.msg.equals("Auto_Define")) {
                            sourceItemBase.isLogin = 1;
                            sourceItemBase.userID = userItem.userId;
                        } else {
                            sourceItemBase.isLogin = 0;
                        }
                        PlaybackService.playTracks(sourceItemBase, list, position);
                        // Shows the center menu and the loading dialog, which setLoading hides
                        // after 3 seconds.
                        setLoading(true);
                    }
                }
            }
        });

        trackAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int position, List<TiDalTracksBaseItem> itemList) {
                // Nothing opens for a null or empty list.
                if (itemList == null || itemList.size() <= 0)
                    return;
                int count = itemList.size();
                List<AlbumInfo> list = new ArrayList<>();
                AlbumInfo item = null;
                TiDalTracksBaseItem track = null;
                for (int i = 0; i < count; i++) {
                    track = itemList.get(i);
                    item = TiDalTracksBaseItem.covert2AlbumInfo(track);
                    if (item != null)
                        list.add(item);
                }
                // The converted list and position are passed on first. The dialog then opens with
                // the first option hidden, options four, six and seven shown, and the add option
                // decided by refreshAddVisibility.
                showTrackList(list, position);
                setFirstOptionVisible(false);
                refreshAddVisibility();
                setOptionFourVisible(true);
                setOptionSevenVisible(true);
                setOptionSixVisible(true);
                showOptionsDialog(listView);
            }
        });
    }

    @Override
    public void applyTheme() {
        applyColors();
    }

    /**
     * updateTabBackground(0) highlights the first tab each time the theme is applied, which
     * happens on every onCreateView.
     */
    private void applyColors() {
        applyTextColors();
        updateTabBackground(0);
        tabHostLayout.setBackgroundColor(ThemeColors.colorContentBg);
        radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
    }

    private void applyTextColors() {
        radioOne.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioTwo.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioThree.setTextColor(SkinStrings.createColorStateList(
                ThemeColors.colorSecondary, ThemeColors.colorPrimary));
    }

    Drawable tabBackground = null;

    /**
     * The tinted drawable is built once and kept in tabBackground. Each call clears all three
     * buttons and gives that one drawable to the button at index, so it is never on two buttons at
     * once. An index outside 0 to 2 leaves no tab highlighted.
     */
    private void updateTabBackground(int index) {
        if (tabBackground == null) {
            tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }
        radioOne.setBackground(null);
        radioTwo.setBackground(null);
        radioThree.setBackground(null);
        if (tabBackground != null) {
            if (index == 0)
                radioOne.setBackground(tabBackground);
            else if (1 == index)
                radioTwo.setBackground(tabBackground);
            else if (2 == index)
                radioThree.setBackground(tabBackground);
        }
    }

    /**
     * string is the tab's path and offset is where the page starts. Every request asks for 50
     * tracks with 320x320 images, and the tab it belongs to is whatever is selected at call time.
     */
    private void loadTracks(String string, String type, int offset) {
        if (loading) {
            return;
        }

        loading = true;
        // Recorded so that onSuccess can tell whether the selected tab changed while the request
        // was pending.
        requestTab = currentTab;

        if (AppConfig.useAutoDefineDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        // This timer hides the loading dialog after 20 seconds even if no callback arrives. It
        // does not reset loading, so the next load stays blocked until a callback or
        // useCachedTracks runs. Each load posts it anew, so an earlier load's timer never hides
        // this one's dialog.
        handler.removeCallbacks(loadingTimeout);
        handler.postDelayed(loadingTimeout, 20000L);

        // The empty text stays hidden while the request runs; the response or failure decides it
        // again.
        setEmptyVisible(rootView, false);

        // Nothing is requested once every track of the tab has been loaded
        if (currentTab == 0) {
            // offsetN can equal countN only after a response whose tracks were all already held.
            // Example: with 100 held, a response reported at offset 100 whose 20 tracks are all
            // duplicates leaves count at 100, so the next load skips the request. The 0 check
            // stops a fresh tab, where both are 0, from counting as loaded.
            if (offset0 == count0 && offset0 != 0)
                useCachedTracks();
            else
                SearchApi.requestTracks("featured", string, type, "320x320", offset, 50, tracksCallback);
        } else if (currentTab == 1) {
            if (offset1 == count1 && offset1 != 0)
                useCachedTracks();
            else
                SearchApi.requestTracks("featured", string, type, "320x320", offset, 50, tracksCallback);
        } else if (currentTab == 2) {
            if (offset2 == count2 && offset2 != 0)
                useCachedTracks();
            else
                SearchApi.requestTracks("featured", string, type, "320x320", offset, 50, tracksCallback);
        }
    }

    // Returns the items that are not yet in the current tab's track list
    private List<TiDalTracksBaseItem> filterNewTracks(String item, List<TiDalTracksBaseItem> items) {
        // item receives the response path. When it equals "playlists", held entries of type
        // TiDalPlaylistsTracksItem are matched by uuid and each new item is cast to that type. For
        // any other path, entries are matched by song_id with ==. Duplicates inside the new batch
        // itself are kept. The cost is new count times held count comparisons, and the three
        // branches differ only in which tab list they read.
        if (currentTab == 0) {
            if (tracks0 == null || tracks0.size() == 0)
                return items;
            List<TiDalTracksBaseItem> realItems = new ArrayList<>();
            int count = items.size();
            int end = tracks0.size();
            boolean found = false;

            for (int i = 0; i < count; i++) {
                found = false;
                TiDalTracksBaseItem searchItem = items.get(i);
                TiDalPlaylistsTracksItem canddiateItem = null;
                TiDalPlaylistsTracksItem candiateItem = null;

                for (int j = 0; j < end; j++) {
                    TiDalTracksBaseItem item1 = tracks0.get(j);

                    if (item.equals("playlists")) {
                        if (item1 instanceof TiDalPlaylistsTracksItem)
                            canddiateItem = (TiDalPlaylistsTracksItem) item1;
                        else
                            continue;
                        candiateItem = (TiDalPlaylistsTracksItem) searchItem;
                        if (canddiateItem.uuid.equals(candiateItem.uuid)) {
                            found = true;
                            break;
                        }
                    } else {
                        if (item1.song_id == searchItem.song_id) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                    realItems.add(searchItem);
            }
            return realItems;
        } else if (currentTab == 1) {
            if (tracks1 == null || tracks1.size() == 0)
                return items;
            List<TiDalTracksBaseItem> realItems = new ArrayList<>();
            int count = items.size();
            int end = tracks1.size();
            boolean found = false;

            for (int i = 0; i < count; i++) {
                found = false;
                TiDalTracksBaseItem searchItem = items.get(i);
                TiDalPlaylistsTracksItem canddiateItem = null;
                TiDalPlaylistsTracksItem candiateItem = null;

                for (int j = 0; j < end; j++) {
                    TiDalTracksBaseItem item1 = tracks1.get(j);

                    if (item.equals("playlists")) {
                        if (item1 instanceof TiDalPlaylistsTracksItem)
                            canddiateItem = (TiDalPlaylistsTracksItem) item1;
                        else
                            continue;
                        candiateItem = (TiDalPlaylistsTracksItem) searchItem;
                        if (canddiateItem.uuid.equals(candiateItem.uuid)) {
                            found = true;
                            break;
                        }
                    } else {
                        if (item1.song_id == searchItem.song_id) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                    realItems.add(searchItem);
            }
            return realItems;
        } else if (currentTab == 2) {
            if (tracks2 == null || tracks2.size() == 0)
                return items;
            List<TiDalTracksBaseItem> realItems = new ArrayList<>();
            int count = items.size();
            int end = tracks2.size();
            boolean found = false;

            for (int i = 0; i < count; i++) {
                found = false;
                TiDalTracksBaseItem searchItem = items.get(i);
                TiDalPlaylistsTracksItem canddiateItem = null;
                TiDalPlaylistsTracksItem candiateItem = null;

                for (int j = 0; j < end; j++) {
                    TiDalTracksBaseItem item1 = tracks2.get(j);

                    if (item.equals("playlists")) {
                        if (item1 instanceof TiDalPlaylistsTracksItem)
                            canddiateItem = (TiDalPlaylistsTracksItem) item1;
                        else
                            continue;
                        candiateItem = (TiDalPlaylistsTracksItem) searchItem;
                        if (canddiateItem.uuid.equals(candiateItem.uuid)) {
                            found = true;
                            break;
                        }
                    } else {
                        if (item1.song_id == searchItem.song_id) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                    realItems.add(searchItem);
            }
            return realItems;
        }
        return items;
    }

    /**
     * Ends a load without sending a request when the tab is already fully loaded. loading is
     * cleared inside the posted runnable, so it stays true until the handler runs that runnable.
     */
    private void useCachedTracks() {
        if (handler == null) {
            if (AppConfig.useAutoDefineDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            showDefaultProgDialog();
            return;
        }
        // Only the 20-second timeout from loadTracks is dropped, so a queued showTracks or tab
        // hiding still runs. The posted runnable clears loading, which lets the next loadTracks run.
        handler.removeCallbacks(loadingTimeout);
        handler.post(new Runnable() {
            public void run() {
                if (AppConfig.useAutoDefineDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loading = false;
                showDefaultProgDialog();
                return;
            }
        });
    }

    /**
     * Receives the path, the reported offset and the items of each page requested by loadTracks.
     */
    SearchApi.TidalTracksCallback tracksCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(final String path, final int offset, final List<TiDalTracksBaseItem> items) {
            if (AppConfig.useAutoDefineDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // loading is cleared before anything else, so a loadTracks call made later in this
            // method is not blocked by the response still being handled.
            loading = false;
            showDefaultProgDialog();
            if (handler == null) {
                return;
            }

            // Results are stored under the tab that sent the request. A response for a tab no
            // longer selected is dropped, and the selected tab loads if it holds no tracks.
            if (requestTab != currentTab) {
                List<TiDalTracksBaseItem> shown = currentTab == 0 ? tracks0 : (currentTab == 1 ? tracks1 : tracks2);
                // Only an empty selected tab triggers a load from offset 0. A selected tab that
                // already holds tracks keeps them, and the dropped page is lost.
                if (shown == null || shown.size() <= 0)
                    loadTracks(tabItems.get(currentTab).path, type, 0);
                return;
            }
            if (currentTab == 0) {
                // An empty page leaves offset and count unchanged, and shows the empty text only
                // if the tab holds nothing at all.
                if (items == null || items.size() <= 0) {
                    if (tracks0 == null || tracks0.size() <= 0)
                        setEmptyVisible(rootView, true);
                    return;
                }
                setEmptyVisible(rootView, false);
                // Recorded before duplicates are filtered out; together with count0 it drives the
                // fully-loaded check in loadTracks.
                offset0 = offset;

                if (tracks0 == null) {
                    // The first page is kept as the response's own list, and count starts from its
                    // full size.
                    tracks0 = items;
                    count0 = count0 + items.size();
                } else {
                    // Only tracks not already in the list are counted and appended, so count grows
                    // by the number actually added.
                    List<TiDalTracksBaseItem> realItems = filterNewTracks(path, items);
                    if (realItems != null) {
                        count0 = count0 + realItems.size();
                        tracks0.addAll(realItems);
                    }
                }

                // The whole accumulated list is handed to the adapter, not just the new page.
                showTracks(tracks0);
            } else if (currentTab == 1) {
                // Tab 1 goes through the same steps with offset1, count1 and tracks1, and tab 2
                // below does the same with its own fields.
                if (items == null || items.size() <= 0) {
                    if (tracks1 == null || tracks1.size() <= 0)
                        setEmptyVisible(rootView, true);
                    return;
                }
                setEmptyVisible(rootView, false);
                offset1 = offset;

                if (tracks1 == null) {
                    tracks1 = items;
                    count1 = count1 + items.size();
                } else {
                    List<TiDalTracksBaseItem> realItems = filterNewTracks(path, items);
                    if (realItems != null) {
                        count1 = count1 + realItems.size();
                        tracks1.addAll(realItems);
                    }
                }

                showTracks(tracks1);
            } else if (currentTab == 2) {
                if (items == null || items.size() <= 0) {
                    if (tracks2 == null || tracks2.size() <= 0)
                        setEmptyVisible(rootView, true);
                    return;
                }
                setEmptyVisible(rootView, false);
                offset2 = offset;

                if (tracks2 == null) {
                    tracks2 = items;
                    count2 = count2 + items.size();
                } else {
                    List<TiDalTracksBaseItem> realItems = filterNewTracks(path, items);
                    if (realItems != null) {
                        count2 = count2 + realItems.size();
                        tracks2.addAll(realItems);
                    }
                }

                showTracks(tracks2);
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // loading is cleared at once so that a later load can be sent. The posted runnable
            // then sets the empty text from what the adapter already shows, so a failed next page
            // keeps the loaded list on screen.
            loading = false;
            showDefaultProgDialog();
            if (handler == null) {
                if (AppConfig.useAutoDefineDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useAutoDefineDialog)
                        showDefaultProgDialog();
                    else
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    if (trackAdapter == null)
                        return;
                    if (trackAdapter.getTracks() == null || trackAdapter.getTracks().size() <= 0)
                        setEmptyVisible(rootView, true);
                    else
                        setEmptyVisible(rootView, false);
                }
            });
        }
    };

    /**
     * The adapter is updated in a posted runnable rather than directly, so callback results reach
     * it through the handler's looper. The same list object is passed to setTracks.
     */
    private void showTracks(final List<TiDalTracksBaseItem> item) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                trackAdapter.setTracks(item);
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted so that it runs after view setup finishes; initViews calls it when there is one tab
     * or none.
     */
    private void hideTabs() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                tabHostLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns false when no device is selected. Otherwise all three of the device album info's
     * title, album and artist must equal the track's fields.
     */
    private boolean isCurrentAlbum(TiDalTracksBaseItem item) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null)
            return false;
        DeviceInfoExt infoExt = deviceItem.devInfoExt;
        if (infoExt.albumInfo.title.equals(item.title) && infoExt.albumInfo.album.equals(item.album) && infoExt.albumInfo.artist.equals(item.artist))
            return true;
        return false;
    }

    /**
     * Always tells the host activity to show its center menu, which requires the host to be a
     * MusicContentPagersActivity. With true it also shows the loading dialog and posts a separate
     * runnable that hides it after 3 seconds; loadTracks does not cancel that runnable.
     */
    private void setLoading(boolean result) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (!result)
            return;

        if (AppConfig.useAutoDefineDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        handler.postDelayed(new Runnable() {
            public void run() {
                if (AppConfig.useAutoDefineDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 3000L);
    }

    /**
     * When a TYPE_FRAGMENT_HIDE menu message arrives, the adapter's current list is posted back to
     * it so its rows redraw. An adapter with no tracks is left alone, and all other data is
     * handled only by super.update.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject item = (MessageMenuObject) data;
            if (item.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (trackAdapter == null)
                    return;
                List<TiDalTracksBaseItem> itemList = trackAdapter.getTracks();
                if (itemList == null || itemList.size() <= 0)
                    return;
                showTracks(itemList);
            }
        }
    }

}
