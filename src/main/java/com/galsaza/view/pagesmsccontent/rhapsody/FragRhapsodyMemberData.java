/*
 * Shows one of the user's personal collections from the streaming service in a pull-to-refresh
 * list: favorite tracks, listening history, library tracks, artists, library albums, one artist's
 * albums or favorite stations, chosen by the mode set before the fragment is shown. onCreateView
 * builds the views and listeners once. onAnimationEnded then sets the title, installs the adapter
 * for the mode and starts an asynchronous PlaylistService request, whose callback fills the
 * matching list field and adapter. Track lists load in pages of 100, and pageIndex and pageSizes
 * record what has arrived so playTrackAt can turn a row into a page URL plus an index. A row tap
 * either plays on the current device, opens a drill-down fragment, or, when rhapsodyMode is set,
 * hands the choice to the alarm music picker.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyApi;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.AlbumAdapter;
import com.galsaza.adapter.rhapsody.ArtistAdapter;
import com.galsaza.adapter.rhapsody.StationAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.adapter.rhapsody.BaseTrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyStation;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * mode must be set with setMode, and for mode 5 also setSourceArtist, before the entry animation
 * ends, because the title, the adapter and the load request all branch on it.
 */
public class FragRhapsodyMemberData extends FragRhapsodyBase {
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private View headerLayout = null;
    View headerView;
    private Button optionButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ImageView headerImage = null;
    private LayoutInflater inflater = null;

    /**
     * Any value outside 0 to 6, including the default -1, matches no branch, so nothing is loaded
     * and no title is set.
     */
    private int mode = -1;     // 0 - Favorite Tracks, 1 - Listening History, 2 - Tracks, 3 - Artists, 4 - Albums, 5 - Artist Albums, 6 - Stations
    private TrackAdapter adapter = null;
    /**
     * Track rows for modes 0, 1 and 2. A first-page load replaces the list and a pull-up load
     * appends to it; playback, preset and header code all read it.
     */
    private List<RhapsodyTrack> items = null;

    // for Artists
    private ArtistAdapter artistAdapter = null;
    private List<RhapsodyArtist> artistList = null;

    // for Albums
    private AlbumAdapter albumAdapter = null;
    private List<RhapsodyAlbum> albumList = null;

    // for Artists -> Albums
    public RhapsodyArtist selectedArtist = null;

    // artist list that opened this album list
    private FragRhapsodyMemberData parentFragment = null;
    /**
     * Created lazily in enablePullToRefresh and handed to TrackAdapter as the handler for the more
     * button on track rows.
     */
    AlbumClickListener albumClickListener;

    // for station list
    StationClickListener stationClickListener;
        private StationAdapter stationAdapter = null;
    private List<RhapsodyStation> stationList = null;

    /**
     * Used for mode 5: the artist whose albums are loaded, and the artist-list fragment that
     * receives album actions forwarded by onAlbumAction.
     */
    public void setSourceArtist(FragRhapsodyMemberData parent, RhapsodyArtist artist) {
        selectedArtist = artist;
        parentFragment = parent;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives recreation of the fragment's view, so inflation, view lookup, listener
        // binding and title setup run only on the first call; later calls return the existing
        // tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            this.inflater = LayoutInflater.from(getActivity());

            // initViews must run before bindListeners, which attaches handlers to the buttons and
            // list that initViews looks up.
            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        rootView.setBackgroundColor(resources.getColor(R.color.content_bg));

        headerView = rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.vlist_sperator_gray)));
        listView.getRefreshableView().setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
    }

    private void enablePullToRefresh() {
        // Adds the artwork header with play and preset buttons above the track rows and installs
        // the TrackAdapter. Only track modes call this, and it must run before their load so the
        // callback finds adapter and headerLayout set.
        headerLayout = inflater.inflate(R.layout.rhapsody_header_layout, null);
        // Header width follows the app's menu drawer width; height comes from the width_150
        // dimension.
        android.widget.AbsListView.LayoutParams params = new android.widget.AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150));
        headerLayout.setLayoutParams(params);
        headerImage = (ImageView) headerLayout.findViewById(R.id.vcontent_header_img);

        optionButton = (Button) headerLayout.findViewById(R.id.voption);
        optionButton.setVisibility(View.GONE);

        presetButton = (Button) headerLayout.findViewById(R.id.vpreset);
        presetButton.setOnClickListener(clickListener);

        playButton = (Button) headerLayout.findViewById(R.id.vplay);
        playButton.setOnClickListener(clickListener);

		 // The preset button is hidden in alarm-picking mode or when presets are disabled in the
		 // app configuration.
		 if(AppConfig.disablePreset || rhapsodyMode) {
            presetButton.setVisibility(View.GONE);
        }

        listView.getRefreshableView().addHeaderView(headerLayout);

        adapter = new TrackAdapter(this);
        adapter.setRhapsodyMode(rhapsodyMode);
        // Reused if already created, so one listener serves every track adapter this fragment
        // builds.
        if (albumClickListener == null) {
            albumClickListener = new AlbumClickListener();
        }
        adapter.setOnMoreClickListener(albumClickListener);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onTrackAction(RhapsodyTrack track, int action) {
        // remove item
        if (mode == action) {
            removeItem(track);
        }
    }

    private void removeItem(RhapsodyTrack item) {
        if (items == null || items.size() == 0)
            return;

        // Walks backwards so a removal does not shift the next element to check; every entry with
        // the same id is dropped, duplicates included.
        for (int i = items.size() - 1; i>= 0; --i) {
            if (items.get(i).id.equals(item.id)) {
                items.remove(i);
            }
        }

        // The adapter and header are refreshed at once, so the row disappears before the server
        // reload returns.
        adapter.setTracks(items);
        updateHeader();

        // Library tracks reload their first page right away and favorites after a 2000 ms delay.
        // Both bypass the cache and, with loadingMore false, reset paging to page 1. Listening
        // history is not reloaded.
        if (mode == 2) {
            loadTracks(100, 0, false);
        } else if (mode == 0) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadTracksFromNet(100, 0, false);
                }
            }, 2000);
        }
    }

    class AlbumClickListener implements BaseTrackAdapter.OnMoreClickListener {
        @Override
        public void onMoreClick(int idx, List<RhapsodyTrack> items) {
            // An empty list returns early, since idx would have no track to address.
            if (items == null || items.size() == 0)
                return;

            // Each track is converted with the current source name so the shared track menu in the
            // base class can show them, with idx marking the track the menu acts on.
            List<RhapsodyAlbumInfo> infos = new ArrayList<RhapsodyAlbumInfo>();
            for (RhapsodyTrack item : items) {
                infos.add(RhapsodyAlbumInfo.convert(item, getSourceName()));
            }

            showTrackList((List) infos, idx);
            setOptionVisible(2, true);
            refreshTrackButtons(items.get(idx));
            fetchTracks(items.get(idx));
            refreshTrackFavorites(items.get(idx));
            fetchTrackStatus(items.get(idx));
            updatePlaylistMenu();
            setOptionVisible(9, true);
            setOptionVisible(10, true);
            onCancelClicked(rootView);
        }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(itemClickListener);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < 0)
                return;

            // Track rows begin at list position 2, so position 2 maps to items index 0. Artist,
            // album and station rows begin at position 1.
            if (mode == 0 || mode == 2 || mode == 1) {
                int pos = position - 2;
                if (pos < 0 || pos >= items.size())
                    return;

                playTrackAt(pos);
            } else if (mode == 3) {
                int pos = position - 1;
                if (pos < 0 || pos >= artistList.size())
                    return;

                RhapsodyArtist artist = artistList.get(pos);

                // A new instance in mode 5 lists the tapped artist's albums. Passing this fragment
                // as parent lets an album action there come back and reload this artist list.
                FragRhapsodyMemberData fragShow = new FragRhapsodyMemberData();
                fragShow.setMode(5);
                fragShow.setSourceArtist(FragRhapsodyMemberData.this, artist);
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragShow, true);
            } else if (mode == 4 || mode == 5) {
                int idx = position - 1;
                if (idx >= albumList.size()) {
                    return;
                }
                RhapsodyAlbum album = albumList.get(idx);

                FragRhapsodyAlbumDetail fragShow = new FragRhapsodyAlbumDetail();
                fragShow.setAlbum(album);
                fragShow.setMemberMode(true, FragRhapsodyMemberData.this);
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragShow, true);
            } else if (mode == 6) {
                // An expired subscription stops station playback before any request is built.
                if (checkSubscriptionExpired()) {
                    return;
                }
                int idx = position - 1;
                RhapsodyStation station = stationList.get(idx);
                NapsterSourceItem it = new NapsterSourceItem();
                it.Name = station.name + " Station";
                it.Source = getSourceName();
                // The username comes from the account stored for userId under this source.
                it.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                it.SearchUrl = String.format(RhapsodyUrls.stationTracksUrlFormat(), station.id);
                it.isRadio = false;

                // In alarm-picking mode the station goes to the alarm picker with no track index.
                // Otherwise it plays on the current device from entry 0 of a one-element list.
                if (rhapsodyMode) {
                    selectForAlarm(it, -1);
                } else {
                    RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                    // isLogin is 1, and userID is set, only when the stored account's msg equals
                    // Auto_Define. A missing account or message gives 0.
                    if (userInfo == null || userInfo.msg == null || !userInfo.msg.equals("Auto_Define")) {
                        it.isLogin = 0;
                    } else {
                        it.isLogin = 1;
                        it.userID = userInfo.username;
                    }

                    List<AlbumInfo> list = Arrays.asList(new AlbumInfo());
                    PlaybackService.playSourceItem(it, list, 0);
                    setLoadingIndicator(true);
                }
            }
        }

    };

    /**
     * Plays the track at index idx of items, or picks it for an alarm, by rebuilding the URL of
     * the 100-track page that holds it. An expired subscription or an out-of-range index stops it.
     */
    private void playTrackAt(int idx) {
        if (checkSubscriptionExpired()) {
            return;
        }
        if (idx < 0 || idx >= items.size())
            return;

        NapsterSourceItem it = new NapsterSourceItem();
        it.Source = getSourceName();
        it.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;

        // find the loaded page holding the track and the track's index within it
        int lastPage = 1;
        int page = 1;

        // With pageSizes {1:100, 2:100, 3:40}, pageIndex 3 and idx 230, the loop subtracts 100
        // twice (idx 130, then 30). It stops on page 3 because 30 - 40 is negative, so the request
        // uses offset 200 and track 30 of that page.
        for (;page <= pageIndex; ++page) {
            int newIdx = idx - pageSizes.get(page);
            if (newIdx < 0) {
                break;
            }

            lastPage = page;
            idx = newIdx;
        }
        // If every loaded page is used up without going negative, page ends one past pageIndex and
        // falls back to the last page examined, keeping the remaining idx.
        if (page > pageIndex) {
            page = lastPage;
        }

        // The favorites and library URLs take a page size of 100 and the page's offset; the
        // history URL is used as is, with no page offset.
        if (mode == 0) {
            it.SearchUrl = String.format(RhapsodyApi.getFavoriteTracksUrl(), 100, (page - 1) * 100);
            it.Name = "Napster favorite tracks";
        } else if (mode == 2) {
            it.SearchUrl = String.format(RhapsodyApi.getLibraryTracksUrl(), 100, (page - 1) * 100);
            it.Name = "Napster my tracks";
        } else if (mode == 1) {
            it.SearchUrl = String.format(RhapsodyApi.getListeningHistoryUrl());
            it.Name = "Napster listening history";
        }

        if (rhapsodyMode) {
            selectForAlarm(it, idx);
        } else {
            RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
            if (userInfo == null || userInfo.msg == null || !userInfo.msg.equals("Auto_Define")) {
                it.isLogin = 0;
            } else {
                it.isLogin = 1;
                it.userID = userInfo.username;
            }

            // The list holds one empty AlbumInfo per track of that page, so its length matches the
            // page that idx indexes into.
            List<AlbumInfo> list = new ArrayList<AlbumInfo>();
            for (int i = 0; i < pageSizes.get(page); ++i) {
                list.add(new AlbumInfo());
            }
            PlaybackService.playSourceItem(it, list, idx);
            setLoadingIndicator(true);
        }
    }

    /**
     * Hands a queue description to the alarm music picker. The host activity must be an
     * AlarmMusicSelectActivity, or the cast throws ClassCastException.
     */
    private void selectForAlarm(SourceItemBase it, int trackIdx) {
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo queueItem = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        queueItem.searchUrl = it.SearchUrl;

        // lastPlayIndex is one-based: track index 0 becomes 1. A negative index, as stations pass,
        // leaves it at its default.
        if (trackIdx >= 0) {
            queueItem.lastPlayIndex = trackIdx + 1;
        }

        AlarmMusicItem item = new AlarmMusicItem(getSourceName(), queueItem);
        item.setName(it.Name);

        ((AlarmMusicSelectActivity)getActivity()).selectAlbum(item);
    }

    /**
     * Only sets the title here; list data is requested later, once the entry animation ends.
     */
    @Override
    public void initData() {
        showUpgradeDialog();
    }

    /**
     * Sets the page title for the current mode.
     */
    private void showUpgradeDialog() {
        if (mode == 0) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Favorite_Tracks").toUpperCase());
        } else if (mode == 1) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Listening_History").toUpperCase());
        } else if (mode == 2) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
        } else if (mode == 3) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Artists").toUpperCase());
        } else if (mode == 4) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
        } else if (mode == 6) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Stations").toUpperCase());
        } else if (mode == 5) {
            titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragRhapsodySearch fragShow = new FragRhapsodySearch();
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fragShow, true);
            } else if (v == playButton) {
                onPlayClicked();
            } else if (v == presetButton) {
                showPresetDialog();
            }
        }
    };

    private void showPresetDialog() {
        // Presets exist only for track lists, and need at least one track to supply the artwork.
        if (mode != 2 && mode != 0 && mode != 1)
            return;

        if (items == null || items.size() == 0)
            return;

        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;

        item.search_id = 0L;
        if (mode == 0) {
            // This local pageIndex shadows the field and gives the last loaded page zero-based, so
            // with 3 pages loaded the preset URL starts at offset 200.
            int pageIndex = this.pageIndex - 1;
            item.searchUrl = String.format(RhapsodyApi.getFavoriteTracksUrl(), 100, pageIndex * 100);
            item.title = "Napster favorite tracks";
            item.queueName = "Napster favorite tracks";
        } else if (mode == 2) {
            int pageIndex = this.pageIndex - 1;
            item.searchUrl = String.format(RhapsodyApi.getLibraryTracksUrl(), 100, pageIndex * 100);
            item.title = "Napster my tracks";
            item.queueName = "Napster my tracks";
        } else if (mode == 1) {
            item.searchUrl = String.format(RhapsodyApi.getListeningHistoryUrl());
            item.title = "Napster listening history";
            item.queueName = "Napster listening history";
        }
        item.search_page = 0;
        item.page_count = 0;
        // The preset artwork is the 500x500 image of the first track's album.
        item.strImgUrl = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", items.get(0).album.id);
        item.albumlist = null;
        item.sourceType = this.getSourceName();

        item.Url = null;
        item.Metadata = null;
        item.isRadio = false;
        item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
        PubPresetFuc pp = new PubPresetFuc();
        pp.addPreset(item);
    }

    /**
     * In alarm mode the button picks the first track. Otherwise, if one of these tracks is already
     * playing from this source, it toggles play and pause on the current device; if not, it starts
     * the list from the top.
     */
    private void onPlayClicked() {
        if (rhapsodyMode) {
            playTrackAt(0);
            return;
        }

        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null)
            return;

        DeviceInfoExt devInfoExt = deviceItem.devInfoExt;

        if (isTrackPlaying(items)) {
            String s = devInfoExt.getDlnaPlayStatus();
            // STOPPED and PAUSED_PLAYBACK resume and PLAYING pauses; any other status sends
            // nothing and is written back unchanged.
            if (s.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                s = "PLAYING";
            } else if (s.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                s = "PAUSED_PLAYBACK";
            } else if (s.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                s = "PLAYING";
            }

            // The expected new status is stored locally right away, so the icon flips without
            // waiting for the device to report it.
            devInfoExt.setDlnaPlayStatusByLocal(s);
            updatePlayButton(s);
        } else {
            if (items == null || items.size() == 0)
                return;

            playTrackAt(0);
        }
    }

    /**
     * Returns false when no device is selected. On a device whose track source contains this
     * source name, it returns true, with the icon set from the device status, if any listed track
     * id is playing, using the single-id overload. An empty list on a matching source shows the
     * stopped icon.
     */
    private boolean isTrackPlaying(List<RhapsodyTrack> subItems) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null)
            return false;

        DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
        if (devInfoExt.getDlnaTrackSource().contains(getSourceName())) {
            if (subItems != null && subItems.size() != 0) {
                for (int i = 0; i < subItems.size(); ++i) {
                    if (isTrackPlaying(subItems.get(i).id)) {
                        updatePlayButton(devInfoExt.getDlnaPlayStatus());
                        return true;
                    }
                }
            } else {
                updatePlayButton("STOPPED");
            }
        }

        return false;
    }

    /**
     * Does nothing when the fragment is detached, before the header exists, or in alarm mode. An
     * unknown state leaves the icon as it was.
     */
    private void updatePlayButton(String state) {
        if (getActivity() == null) {
            return;
        }
        if (playButton == null) {
            return;
        }
        if (rhapsodyMode) {
            return;
        }
        if (state.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (state.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (state.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only favorites and library tracks page by pulling up from the end; history, artist,
        // album and station lists get no refresh listener.
        if (mode == 0 || mode == 2) {
            listView.setJustScrolling(false);
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(refreshListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Data loading starts only after the entry animation ends, and the mode branch itself runs 150
     * ms later on the handler.
     */
    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mode == 0) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Favorite_Tracks").toUpperCase());
                    // Track modes build the header and TrackAdapter first, so the callback has an
                    // adapter to fill; the first page of 100 is read with the cache allowed.
                    enablePullToRefresh();
                    loadTracksFromNet(100, 0, true);
                } else if (mode == 1) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Listening_History").toUpperCase());
                    enablePullToRefresh();
                    loadHistory();
                } else if (mode == 2) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());

                    enablePullToRefresh();
                    loadTracks(100, 0, true);
                } else if (mode == 3) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Artists").toUpperCase());

                    artistAdapter = new ArtistAdapter(FragRhapsodyMemberData.this);
                    listView.setAdapter(artistAdapter);

                    loadArtists();
                } else if (mode == 4) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());

                    // Modes 4 and 5 share AlbumAdapter and AlbumListCallback; mode 4 loads the
                    // library albums, mode 5 the selected artist's albums.
                    albumAdapter = new AlbumAdapter(FragRhapsodyMemberData.this);
                    albumAdapter.setMemberMode(true);
                    listView.setAdapter(albumAdapter);

                    loadAlbumsWithFlag();
                } else if (mode == 6) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Stations").toUpperCase());

                    stationAdapter = new StationAdapter(FragRhapsodyMemberData.this);
                    stationAdapter.setRhapsodyMode(rhapsodyMode);
                    stationAdapter.setMemberMode(false);
                    if (stationClickListener == null) {
                        stationClickListener = new StationClickListener();
                    }
                    stationAdapter.setOnMoreClickListener(stationClickListener);
                    listView.setAdapter(stationAdapter);

                    loadStations();
                } else if (mode == 5) {
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Albums").toUpperCase());

                    albumAdapter = new AlbumAdapter(FragRhapsodyMemberData.this);
                    albumAdapter.setMemberMode(true);
                    listView.setAdapter(albumAdapter);

                    loadAlbums();
                }
            }
        }, 150);
    }

    private void loadStations() {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        // Each callback is created once and reused, so repeated loads deliver to the same
        // instance.
        if (stationCallback == null) {
            stationCallback = new StationListCallback();
        }
        PlaylistService.getFavoriteStations(userId, stationCallback);
    }
    
    /**
     * Opens the shared option menu for the station at position. The artist buttons and the artist
     * load are handled by the base class.
     */
    class StationClickListener implements StationAdapter.OnMoreClickListener {

		@Override
		public void onMoreClick(int position, List<RhapsodyStation> objs) {
			if (objs == null || objs.size() == 0)
                return;

            List<RhapsodyAlbumInfo> infos = new ArrayList<RhapsodyAlbumInfo>();
            for (RhapsodyStation item : objs) {
                infos.add(RhapsodyAlbumInfo.convert(item));
            }

            showTrackList((List) infos, position);
            updateArtistButtons(objs.get(position));
            loadArtists(objs.get(position));
            onCancelClicked(rootView);
		}
    	
    }


    /**
     * The base class reports a station action through this hook; only the station list acts on it,
     * by removing that station.
     */
    @Override
    protected void onArtistAction(RhapsodyStation station) {
        if (mode == 6) {
            // Remove station
            removeStation(station);
        }
    }

    /**
     * Drops every station with the matching id, updates the adapter and empty view at once, then
     * reloads the favorite stations from the server.
     */
    private void removeStation(RhapsodyStation station) {
        if (stationList == null || stationList.size() == 0)
            return;

        for (int i = stationList.size() - 1; i>= 0; --i) {
            if (stationList.get(i).id.equals(station.id)) {
                stationList.remove(i);
            }
        }

        if (stationList.size() == 0) {
            stationAdapter.setStations((List<RhapsodyStation>) null);
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_Save_radio_stations_for_quick_access_"));
        } else {
            showEmptyView(rootView, false, null);
        }

        stationAdapter.setStations(stationList);
        loadStations();
    }

    StationListCallback stationCallback = null;
    AlbumListCallback albumCallback = null;

    class StationListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyStation> {

		@Override
		public void onSuccess(List<RhapsodyStation> objs) {
	        // The loading dialog is closed first on both outcomes; a failure leaves the previous
	        // list on screen with no message.
	        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
	        if (objs != null && objs.size() != 0) {
	            showEmptyView(rootView, false, null);
	            stationList = objs;
	            stationAdapter.setStations(stationList);
	        } else {
	        	stationAdapter.setStations((List<RhapsodyStation>) null);
	            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_Save_radio_stations_for_quick_access_"));
	        }
		}

		@Override
		public void onFailure(Throwable e) {
	        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}
		
	}
    class AlbumListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyAlbum> {

        @Override
        public void onSuccess(List<RhapsodyAlbum> items) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // A non-empty result replaces albumList wholesale; an empty one clears the adapter and
            // shows the empty message.
            if (items != null && items.size() != 0) {
                showEmptyView(rootView, false, null);
                albumList = items;
                albumAdapter.setAlbums(albumList);
            } else {
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_Add_to_Favorite_Tracks_for_quick_access_to_your_most_often_played_songs_"));
                albumAdapter.setAlbums((List<RhapsodyAlbum>) null);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }

    }

    /**
     * Needs selectedArtist; without it nothing is requested and the list stays empty. Asks for the
     * first 100 albums at offset 0.
     */
    private void loadAlbums() {
        if (selectedArtist == null)
            return;

        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (albumCallback == null) {
            albumCallback = new AlbumListCallback();
        }
        PlaylistService.getArtistAlbums(userId, selectedArtist.id, 100, 0, albumCallback);
    }

    private void loadAlbumsWithFlag() {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (albumCallback == null) {
            albumCallback = new AlbumListCallback();
        }
        PlaylistService.getLibraryAlbums(userId, albumCallback, true);
    }

    /**
     * Mode 5 closes itself and forwards the album to the parent artist list, which in mode 3
     * reloads its artists. Mode 4 reloads the library albums in place.
     */
    @Override
    protected void onAlbumAction(RhapsodyAlbum album) {
        if (mode == 4) {
            loadAlbumsWithFlag();
        } else if (mode == 5) {
            FragmentSwitcher.popBackStack(getActivity());
            if (parentFragment != null) {
                parentFragment.onAlbumAction(album);
            }
        } else if (mode == 3) {
            loadArtists();
        }
    }

    ArtistListCallback artistCallback = null;

    // Callback for the artist list (mode 3)
    class ArtistListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyArtist> {

        @Override
        public void onSuccess(List<RhapsodyArtist> items) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // A non-empty result replaces artistList, which row taps in mode 3 index into.
            if (items != null && items.size() != 0) {
                showEmptyView(rootView, false, null);
                artistList = items;
                artistAdapter.setArtists(artistList);
            } else {
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_Add_to_Favorite_Tracks_for_quick_access_to_your_most_often_played_songs_"));
                artistAdapter.setArtists((List<RhapsodyArtist>) null);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    private void loadArtists() {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (artistCallback == null) {
            artistCallback = new ArtistListCallback();
        }
        PlaylistService.getLibraryArtists(userId, artistCallback);
    }

    /**
     * Marks a pull-up request in flight so the track callback appends instead of replacing.
     */
    private boolean loadingMore = false;
    /**
     * pageIndex counts loaded track pages; pageSizes maps each 1-based page number to its track
     * count.
     */
    private int pageIndex = 0;
    private Map<Integer, Integer> pageSizes = new HashMap<Integer, Integer>();

    TrackListCallback trackCallback = null;

    // Callback for the track lists (modes 0, 1 and 2)
    class TrackListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyTrack> {

        @Override
        public void onSuccess(List<RhapsodyTrack> tracks) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            if (tracks != null && tracks.size() != 0) {
                // A pull-up result is appended as the next page: a second page of 100 after a
                // first of 100 gives pageIndex 2 and pageSizes {1:100, 2:100}. Any other result
                // replaces the list and restarts at page 1.
                if (loadingMore) {
                    items.addAll(tracks);

                    ++pageIndex;
                    pageSizes.put(pageIndex, tracks.size());
                    // The flag is cleared and the refresh spinner closed, so the next pull-up can
                    // request again.
                    loadingMore = !loadingMore;
                    listView.onRefreshComplete();
                } else {
                    items = tracks;
                    pageIndex = 1;
                    pageSizes.clear();
                    pageSizes.put(pageIndex, tracks.size());
                }

                int iMode = mode;
                adapter.setTracks(items);
                // Checks whether the device is playing one of these tracks, which also sets the
                // play button icon.
                isTrackPlaying(items);
                updateHeader();
            } else {
                // An empty page ends paging; the existing items stay, and updateHeader shows the
                // empty message only if there were none.
                if (loadingMore) {
                    loadingMore = !loadingMore;
                }

                updateHeader();
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // A pending refresh is closed on every failure.
            if (loadingMore) {
                loadingMore = !loadingMore;
                listView.onRefreshComplete();
            }
        }

    };

    /**
     * Requests library tracks. pageSize and offset choose the slice; withCache lets the first load
     * use a cached copy, while reloads and pull-ups pass false.
     */
    private void loadTracks(int pageSize, int offset, boolean withCache) {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (trackCallback == null) {
            trackCallback = new TrackListCallback();
        }
        PlaylistService.getLibraryTracks(userId, pageSize, offset, trackCallback, withCache);
    }

    /**
     * Requests the favorite tracks with the same paging arguments and delivers to the shared track
     * callback.
     */
    private void loadTracksFromNet(int pageSize, int offset, boolean withCache) {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (trackCallback == null) {
            trackCallback = new TrackListCallback();
        }
        PlaylistService.getFavoriteTracks(userId, pageSize, offset, trackCallback, withCache);
    }

    // Loads the listening history (mode 1)
    private void loadHistory() {
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

        if (trackCallback == null) {
            trackCallback = new TrackListCallback();
        }
        PlaylistService.getListeningHistory(userId, trackCallback);
    }

    /**
     * A pull-up asks for the page after those loaded: with 2 pages loaded the offset is 2 * 100 =
     * 200. With no items it just closes the spinner. Pull-down does nothing.
     */
    PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {

        @Override
        public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            if (items == null || items.size() == 0) {
                listView.onRefreshComplete();
                return;
            }

            if (mode == 0) {
                loadingMore = true;
                int offset = pageIndex * 100;
                loadTracksFromNet(100, offset, false);
            } else if (mode == 2) {
                loadingMore = true;
                int offset = pageIndex * 100;
                loadTracks(100, offset, false);
            }
        }

        @Override
        public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        }
    };

    /**
     * With no tracks, the header is hidden, reset to the default artwork and the empty message
     * shown. Otherwise it shows the first track's album art at 500x500.
     */
    private void updateHeader() {
        if (items == null || items.size() == 0) {
            BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.defaultrahpsodyartwork_002);
            headerLayout.setVisibility(View.INVISIBLE);

            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_Add_to_Favorite_Tracks_for_quick_access_to_your_most_often_played_songs_"));
        } else {
            headerLayout.setVisibility(View.VISIBLE);

            showEmptyView(rootView, false, null);
            String artScale500 = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", items.get(0).album.id);
            loadArtwork(headerImage, artScale500);
        }
    }

    /**
     * When a fragment-hide message arrives, the current list's rows are redrawn through the
     * handler, and for track lists the play button is re-synced with the device.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject object = (MessageMenuObject) data;
            if (object.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mode == 2 || mode == 1 || mode == 0) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            isTrackPlaying(items);
                        } else if (mode == 6) {
                            if (stationAdapter != null) {
                                stationAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    }
}
