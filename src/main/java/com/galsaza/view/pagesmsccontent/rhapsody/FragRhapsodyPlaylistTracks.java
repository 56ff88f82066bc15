/*
 * Shows the tracks of one remote playlist in a pull-to-refresh list, with a header holding play,
 * options and preset buttons, and lets the user play the playlist, copy it, remove tracks or
 * delete it. The caller sets the playlist, an optional preloaded track list, edit mode and the
 * owning list page before the view is built, because initViews and loadHeaderImage read the
 * playlist only once. After the entry animation, tracks come from the preloaded list or from a
 * PlaylistService fetch. Each service reply lands in an inner callback class that posts UI work to
 * the shared handler and usually ends in refreshTracks. In alarm mode, choices go to the hosting
 * alarm activity instead of the playing device.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.adapter.rhapsody.BaseTrackAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.IotResponses;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.view.pagesmsccontent.rhapsody.dialogs.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Playlist tracks page.
 */
public class FragRhapsodyPlaylistTracks extends FragRhapsodyBase {
    /**
     * Playlist shown on this page. Most actions and the header artwork return early while it is
     * null.
     */
    private Playlist playlist = null;
    /**
     * Tracks currently shown. refreshTracks replaces it when a non-empty list arrives, and
     * RemoveTrackCallback replaces it with the list left after a removal. List row positions index
     * into it once header rows are subtracted.
     */
    private List<RhapsodyTrack> tracks = null;
    /**
     * Allows track removal and playlist deletion, and decides which option entries the dialogs
     * show.
     */
    private boolean editMode = false;
    /**
     * Owning list page, told to drop this playlist after a delete succeeds; may stay null.
     */
    private FragRhapsodyMyPlaylists myPlaylists = null;

    /**
     * Taken from the activity in onCreateView before initViews runs, because enablePullToRefresh
     * inflates the list header with it.
     */
    private LayoutInflater inflater = null;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    View headerBar;

    /**
     * Header row placed above the tracks. It stays hidden until refreshTracks receives at least
     * one track.
     */
    private View listHeaderView = null;
    private Button optionButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ImageView headerImage = null;

    private TrackAdapter adapter = null;

    /**
     * Receives a track list and a tapped position from the adapter. It converts every track into
     * an AlbumInfo for the options dialog, sets which entries show, refreshes that dialog's state
     * for the tapped track, and then opens it.
     */
    BaseTrackAdapter.TrackLoadCallback adapterListener = new BaseTrackAdapter.TrackLoadCallback() {

        @Override
        public void onTracksLoaded(int pos, List<RhapsodyTrack> list) {
            // Stops on a null or empty list, since list.get(pos) below needs pos to lie inside the
            // list.
            if (list == null || list.size() == 0)
                return;

            List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
            for (RhapsodyTrack item : list) {
                albumList.add(RhapsodyAlbumInfo.convert(item, getSourceName()));
            }

            showTrackList(albumList, pos);
            // Entries 0 and 1 are hidden, 2 is shown and 3 follows edit mode, so removal is
            // offered only while editing.
            setOptionVisible(0, false);
            setOptionVisible(1, false);
            setOptionVisible(2, true);
            setOptionVisible(3, editMode);

            // Each of these base-class helpers gets the tapped track, so pos must be a valid index
            // into list.
            refreshTrackButtons(list.get(pos));
            fetchTracks(list.get(pos));
            refreshTrackFavorites(list.get(pos));
            fetchTrackStatus(list.get(pos));

            updatePlaylistMenu();

            setOptionVisible(9, true);
            setOptionVisible(10, true);
            showOptionsDialog(rootView);
        }
    };

    /**
     * One listener serves all five buttons and picks the action by comparing the clicked view's
     * identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (view == moreButton) {
                FragRhapsodySearch search = new FragRhapsodySearch();
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, search, true);
            } else if (view == optionButton) {
                playAllTracks();
            } else if (view == playButton) {
                togglePlayback();
            } else if (view == presetButton) {
                showUpgradeDialog();
            }
        }
    };

    /**
     * Set the playlist.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * 设置Tracks.
     */
    public void setTracks(List<RhapsodyTrack> t) {
        tracks = t;
    }

    /**
     * 设置是否编辑模式.
     */
    public void setEditMode(boolean e) {
        editMode = e;
    }

    /**
     * Sets the page that is told when this playlist has been deleted.
     */
    public void setMyPlaylists(FragRhapsodyMyPlaylists playlists) {
        myPlaylists = playlists;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the view tree only once. Coming back from the back stack reuses it, so the header
        // row, adapter and listeners are not added a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            this.inflater = LayoutInflater.from(getActivity());
            initViews();
            bindListeners();
            initUtils();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerBar = rootView.findViewById(R.id.vheader);
        headerBar.setVisibility(View.VISIBLE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The title is set only for a non-empty name and is shown upper-cased, cut with an
        // ellipsis at the end.
        if (playlist != null && !TextUtils.isEmpty(playlist.name)) {
            titleView.setText(playlist.name.toUpperCase());
        }

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        initPageView(rootView);
        listView.getRefreshableView().setDivider(
                new ColorDrawable(resources.getColor(R.color.vlist_sperator_gray)));
        // A divider height of zero keeps the gray divider drawable from taking any space.
        listView.getRefreshableView().setDividerHeight(0);
        enablePullToRefresh();
    }

    private void enablePullToRefresh() {
        // The header is as wide as the app's menu drawer width and as tall as the width_150
        // dimension.
        listHeaderView = inflater.inflate(R.layout.rhapsody_header_layout, null);
        listHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150)));
        headerImage = (ImageView) listHeaderView.findViewById(R.id.vcontent_header_img);
        optionButton = (Button) listHeaderView.findViewById(R.id.voption);
        // In alarm mode the options button turns invisible but keeps its space, while the preset
        // button below is removed from layout entirely.
        optionButton.setVisibility(alarmMode ? View.INVISIBLE : View.VISIBLE);
        presetButton = (Button) listHeaderView.findViewById(R.id.vpreset);
        playButton = (Button) listHeaderView.findViewById(R.id.vplay);
        if (config.AppConfig.hidePreset || alarmMode) {
            presetButton.setVisibility(View.GONE);
        }

        // The header is added before setAdapter, which older ListView versions require.
        listView.getRefreshableView().addHeaderView(listHeaderView);

        listHeaderView.setVisibility(View.GONE);

        adapter = new TrackAdapter(this);
        adapter.setAlarmMode(alarmMode);
        // Option taps on rows come back through adapterListener.
        adapter.setTrackLoadCallback(adapterListener);
        listView.setAdapter(adapter);

        // Runs after headerImage has been found in the inflated header.
        loadHeaderImage();
    }

    /**
     * Removes the selected track from this playlist.
     */
    @Override
    public void onRemoveFromPlaylist() {
        if (!isReady()) {
            return;
        }
        if (!editMode) {
            return;
        }

        if (tracks == null || tracks.size() == 0) {
            return;
        }
      // selectedPosition from the options dialog indexes into tracks, and the track there is left
      // out of a copy. Example: tracks [A, B, C] with index 1 give newTracks [A, C] and
      // removedTrack B.
      int index = optionsDialog.selectedPosition;
      List<RhapsodyTrack> newTracks = new ArrayList<RhapsodyTrack>();
      RhapsodyTrack removedTrack = null;
      for (int i = 0; i < tracks.size(); i++) {
        if (index == i) {
          removedTrack = tracks.get(i);
          continue;
        }
        newTracks.add(tracks.get(i));
      }

      // An empty remainder clears the remote playlist instead of writing an empty track list. Both
      // paths report to RemoveTrackCallback with the same remainder.
      if (newTracks.size() == 0) {
        PlaylistService.clearPlaylistTracks(userId, playlist.id, new RemoveTrackCallback(newTracks, removedTrack));
      } else {
        PlaylistService.setPlaylistTracks(userId, newTracks, playlist.id, new RemoveTrackCallback(
              newTracks, removedTrack));
      }

      // The dialog closes right away, without waiting for the service reply.
      if (optionsDialog != null && optionsDialog.isShowing()) {
        optionsDialog.dismiss();
      }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        optionButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (checkSubscriptionExpired())
                    return;
                // The list counts header rows in position. Example: with one header row, position
                // 1 becomes track index 0.
                int itemPosition = position - listView.getRefreshableView().getHeaderViewsCount();
                if (itemPosition < 0 || itemPosition >= tracks.size()) {
                    return;
                }

                if (playlist == null) {
                    return;
                }

                // The source item names the whole playlist by its tracks URL, so the device plays
                // the playlist from itemPosition rather than a single track. The format call fills
                // in the playlist id and a fixed second argument.
                NapsterSourceItem item = new NapsterSourceItem();
                item.Name = playlist.name;
                item.Source = getSourceName();
                item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                item.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), playlist.id,
                        "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");

                // Alarm mode hands the choice to the alarm activity and skips login data and
                // playback.
                if (alarmMode) { // add to the alarm queue.
                    addTrackToQueue(item, itemPosition);
                    return;
                }

                RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                // isLogin is 1, with the stored username as userID, only when the stored user
                // info's msg equals Auto_Define. Otherwise it is 0.
                if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                    item.isLogin = 1;
                    item.userID = userInfo.username;
                } else {
                    item.isLogin = 0;
                }

                // playback.
                List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
                // Builds one empty AlbumInfo per track, so the list size matches tracks and
                // itemPosition falls inside it.
                for (int i = 0; i < tracks.size(); i++) {
                    albumList.add(new AlbumInfo());
                }
                PlaybackService.playSource(item, albumList, itemPosition, new Object[] {});
                setLoadingIndicator(true);
            }
        });
    }

    /**
     * Despite its name, adds a preset for the playlist. The preset points at the same tracks URL
     * that playback uses and at the same artwork URL as the header image.
     */
    private void showUpgradeDialog() {
        if (playlist == null) {
            return;
        }

        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
        item.search_id = 0L;
        item.searchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), playlist.id,
                "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
        item.title = playlist.name;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = String.format(
                "https://api.napster.com/imageserver/v2/playlists/%s/albums/images/500x500.jpeg?montage=1x1",
                playlist.id);
        item.albumlist = null;
        item.queueName = playlist.name;
        item.sourceType = getSourceName();
        item.Url = null;
        item.Metadata = null;
        item.isRadio = false;
        item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;

        new PubPresetFuc().addPreset(item);
    }

    /**
     * Handles three cases: alarm mode queues the whole playlist, a device already playing one of
     * these tracks gets toggled, and otherwise the playlist starts from its first track.
     */
    private void togglePlayback() {
        if (alarmMode) { // for alarm queue
            if (playlist == null) {
                return;
            }
            SourceItemBase model = new SourceItemBase();
            model.Name = playlist.name;
            model.Source = getSourceName();
            model.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), playlist.id,
                    "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
            // Index 0 becomes lastPlayIndex 1 in addTrackToQueue.
            addTrackToQueue(model, 0);
            return;
        }

        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) {
            return;
        }
        DeviceInfoExt deviceExtInfo = device.devInfoExt;
        // When a track from this list is already playing, the button only toggles the device.
        // STOPPED and PAUSED_PLAYBACK lead to play, PLAYING leads to pause, and any other status
        // is written back unchanged.
        if (isTrackPlaying(tracks)) {
            String status = deviceExtInfo.getDlnaPlayStatus();
            if (status.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                status = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                status = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                status = "PLAYING";
            }
            // Stores the expected status locally so the icon changes at once instead of waiting
            // for the device to report back.
            deviceExtInfo.setDlnaPlayStatusByLocal(status);
            updatePlayIcon(status);
        } else {
            if (checkSubscriptionExpired()) {
                return;
            }
            if (playlist == null) {
                return;
            }
            NapsterSourceItem item = new NapsterSourceItem();
            item.Name = playlist.name;
            item.Source = getSourceName();
            item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
            item.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), playlist.id,
                    "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");

            RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
            if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                item.isLogin = 1;
                item.userID = userInfo.username;
            } else {
                item.isLogin = 0;
            }

            // Starts the playlist source from index 0, with a one-element list of empty AlbumInfo.
            PlaybackService.playSource(item, Arrays.asList(new AlbumInfo()), 0, new Object[] {});
            setLoadingIndicator(true);
        }
    }

    /**
     * Wraps the playlist's search URL in an alarm item whose lastPlayIndex is one-based: track
     * index 2 is stored as 3. The host activity must be an AlarmMusicSelectActivity, or the cast
     * below fails.
     */
    private void addTrackToQueue(SourceItemBase model, int index) {
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo m = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        m.searchUrl = model.SearchUrl;
        m.lastPlayIndex = index + 1;
        AlarmMusicItem item = new AlarmMusicItem(getSourceName(), m);
        item.setName(model.Name);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(item);
    }

    /**
     * Returns true only when a device is selected, its track source contains this source name, and
     * some track id in items is reported playing. On a match it sets the icon to the device
     * status. An empty list sets the STOPPED icon, but only after the source check passes.
     */
    private boolean isTrackPlaying(List<RhapsodyTrack> items) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) {
            return false;
        }

        DeviceInfoExt deviceExtInfo = device.devInfoExt;
        String trackSource = deviceExtInfo.getDlnaTrackSource();
        if (!trackSource.contains(getSourceName())) {
            return false;
        }

        if (items == null || items.size() == 0) {
            updatePlayIcon("STOPPED");
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (isTrackPlaying(items.get(i).id)) {
                String status = deviceExtInfo.getDlnaPlayStatus();
                updatePlayIcon(status);
                return true;
            }
        }

        return false;
    }

    /**
     * Alarm mode returns first because the header is set up for choosing, not playback. STOPPED
     * and PAUSED_PLAYBACK both use the pause drawable, PLAYING uses the play drawable, and other
     * statuses leave the icon as it is.
     */
    private void updatePlayIcon(String status) {
        if (alarmMode)
            return;
        if (status.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (status.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    /**
     * Opens the options dialog for the playlist as a whole, converted to a single AlbumInfo. Entry
     * 1 shows in edit mode, entry 0 outside it, and entries 2 through 14 are hidden.
     */
    private void playAllTracks() {
        List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
        albumList.add(RhapsodyAlbumInfo.convert(playlist));

        showTrackList(albumList, 0);
        setOptionVisible(1, editMode);
        setOptionVisible(0, !editMode);
        setOptionsVisible(false, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);
        showOptionsDialog(rootView);
    }

    /**
     * Delete current playlist.
     */
    @Override
    public void onDeletePlaylist() {
        if (!isReady()) {
            return;
        }
        if (!editMode) {
            return;
        }

        if (playlist == null) {
            return;
        }

        // The delete request is sent only after the user confirms.
        confirmDeletePlaylist(playlist);
    }

    /**
     * Cancel just closes the dialog. Confirm closes it and then asks the service to delete,
     * reusing one lazily created DeletePlaylistCallback.
     */
    private void confirmDeletePlaylist(final Playlist playlist) {
        MessageDialog.DialogButtonListener callbacks = new MessageDialog.DialogButtonListener() {

            @Override
            public void onCancel() {
                DialogHelper.dismissDialog();
            }

            @Override
            public void onConfirm() {
                DialogHelper.dismissDialog();
                if (deleteCallback == null) {
                    deleteCallback = new DeletePlaylistCallback();
                }
                PlaylistService.deletePlaylist(userId, playlist.id, deleteCallback);
            }
        };

        DialogHelper.showCallbackDialog(getActivity(), SkinStrings.getString(WAApplication.instance, 0, "napster_Delete_Playlist"),
						SkinStrings.getString(WAApplication.instance, 0, "napster_Are_you_sure_you_want_to_delete_this_playlist_"),
						SkinStrings.getString(WAApplication.instance, 0, "napster_Cancel"),
						SkinStrings.getString(WAApplication.instance, 0, "napster_Delete"), callbacks);
    }

    /**
     * Copies the playlist in two steps. It first creates a new playlist with the same name, and
     * PlaylistFetchCallback then writes the current tracks into it through saveToMyMusic.
     */
    @Override
    public void onAddToMyMusic() {
        if (!isReady()) {
            return;
        }

        if (playlist == null) {
            return;
        }
        if (playlistFetchCallback == null) {
            playlistFetchCallback = new PlaylistFetchCallback();
        }
        PlaylistService.createPlaylist(userId, playlist.name, playlistFetchCallback);
    }

    /**
     * Called from a service callback, so the dialog dismissal is posted to the handler, while the
     * save request is sent directly.
     */
    private void saveToMyMusic(List<RhapsodyTrack> tracks, Playlist playlist) {
        if (tracks == null || tracks.size() == 0) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (optionsDialog != null && optionsDialog.isShowing()) {
                    optionsDialog.dismiss();
                }
            }
        });
        if (saveCallback == null) {
            saveCallback = new SaveTracksCallback();
        }
        // Save the tracks.
        PlaylistService.setPlaylistTracks(userId, tracks, playlist.id, saveCallback);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onAnimationEnded() {
        super.onAnimationEnded();
        // Load the tracks for loaded playlist.
        if (playlist == null) {
            return;
        }
        // The loading indicator is shown with a 5000 ms limit. Work starts 150 ms later: preloaded
        // tracks are shown directly when there are any, otherwise they are fetched.
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (tracks != null && tracks.size() != 0) {
                    refreshTracks(tracks);
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                } else {
                    if (tracksCallback == null) {
                        tracksCallback = new TracksLoadCallback();
                    }
                    PlaylistService.getPlaylistTracks(playlist.id, tracksCallback, true);
                }
            }
        }, 150);
    }

    /**
     * An empty or null list hides the header and shows the empty-state message, but leaves the
     * tracks field unchanged. A non-empty list becomes the new tracks and refreshes the play icon.
     */
    private void refreshTracks(List<RhapsodyTrack> list) {
        if (list == null || list.size() == 0) {
            listHeaderView.setVisibility(View.GONE);
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "napster_No_tracks_in_this_playlist"));
            adapter.setTracks(null);
            // The cast picks this class's list overload rather than the one taking a track id,
            // which sets the STOPPED icon when the source matches.
            isTrackPlaying((List<RhapsodyTrack>) null);
            return;
        }

        listHeaderView.setVisibility(View.VISIBLE);
        showEmptyView(rootView, false, null);
        tracks = list;
        adapter.setTracks(tracks);
        isTrackPlaying(tracks);
    }

    /**
     * 加载Header image.
     */
    private void loadHeaderImage() {
        if (playlist == null) {
            return;
        }
        // Uses the same artwork URL as the preset built in showUpgradeDialog.
        String url = String.format(
                "https://api.napster.com/imageserver/v2/playlists/%s/albums/images/500x500.jpeg?montage=1x1",
                playlist.id);
        loadArtwork(headerImage, url);
    }
    
    /**
     * When a fragment-hide message arrives, this page redraws its rows and play icon on the
     * handler thread, so they reflect playback that changed while it was covered.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject menuObj = (MessageMenuObject) data;
            if (menuObj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                       adapter.notifyDataSetChanged();
                       isTrackPlaying(tracks);
                    }
                });
            }
        }
    }

    /**
     * Created on first confirmed delete and reused for later ones.
     */
    DeletePlaylistCallback deleteCallback = null;

    /**
     * An error does nothing, so the page stays open. A success closes the options dialog, tells
     * the owning page to drop this playlist and leaves the page.
     */
    class DeletePlaylistCallback extends IotResponses.ResultCallback {

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onResult(Object result) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss the dialog.
                    if (optionsDialog != null && optionsDialog.isShowing()) {
                        optionsDialog.dismiss();
                    }

                    if (myPlaylists != null) {
                        myPlaylists.removePlaylist(playlist);
                    }
                    FragmentSwitcher.popBackStack(getActivity());
                }
            });
        }
    }

    PlaylistFetchCallback playlistFetchCallback = null;

    /**
     * An error only closes the options dialog. A success goes on to save only when a playlist was
     * returned and tracks is non-empty; otherwise the new playlist is left without tracks.
     */
    class PlaylistFetchCallback implements RhapsodyCallbacks.ItemCallback<Playlist> {

        @Override
        public void onError(Throwable th) {
            // Dismiss the dialog.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (optionsDialog != null && optionsDialog.isShowing()) {
                        optionsDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onSuccess(Playlist result) {
            if (result == null) {
                return;
            }
            if (tracks == null || tracks.size() == 0) {
                return;
            }

            saveToMyMusic(tracks, result);
        }
    }

    SaveTracksCallback saveCallback = null;

    /**
     * A success shows a toast saying the playlist was saved. Errors are ignored.
     */
    class SaveTracksCallback extends IotResponses.ResultCallback {

        @Override
        public void onError(Exception e) {
            // do nothing.
        }

        @Override
        public void onResult(final Object result) {
            String msg = SkinStrings.getString(WAApplication.instance, 0, "napster_Playlist_saved_to_My_Music");
            WAApplication.instance.showToast(getActivity(), true, msg);
        }
    }

    /**
     * Carries the remainder list and removed track chosen when the request was made, so the reply
     * applies exactly that removal.
     */
    class RemoveTrackCallback extends IotResponses.ResultCallback {
      private List<RhapsodyTrack> tracks;
      private RhapsodyTrack removedTrack;
      public RemoveTrackCallback(List<RhapsodyTrack> tracks, RhapsodyTrack removedTrack) {
        this.tracks = tracks;
        this.removedTrack = removedTrack;
      }

        @Override
        public void onError(Exception e) {
            // do nothing.
        }

        @Override
        public void onResult(final Object result) {
            // This field shadows the outer one, so the qualified name is needed to write the
            // fragment's tracks.
            FragRhapsodyPlaylistTracks.this.tracks = tracks;

            // Refresh tracks.
            refreshTracks(FragRhapsodyPlaylistTracks.this.tracks);

            // Reload the tracks.
            if (tracksCallback == null) {
                // After showing the local result at once, the list is fetched again to match the
                // server.
                tracksCallback = new TracksLoadCallback();
            }
            PlaylistService.getPlaylistTracks(playlist.id, tracksCallback, false);

            // The toast reads as the track name followed by the skin strings for removed-from and
            // Playlists, the latter upper-cased.
            String musicName = removedTrack.name;
            String title = musicName + " " + SkinStrings.getString(WAApplication.instance, 0, "napster_remove_from") + " "
            		+ SkinStrings.getString(WAApplication.instance, 0, "napster_Playlists").toUpperCase();
            WAApplication.instance.showToast(getActivity(), true, title);
        }
    }

    TracksLoadCallback tracksCallback = null;

    /**
     * One instance is reused across fetches, so failCount carries over until a success or a third
     * failure resets it.
     */
    class TracksLoadCallback implements RhapsodyCallbacks.ListCallback<RhapsodyTrack> {

        // Used to count of times of fail.
        private int failCount = 0;

        @Override
        public void onError(Throwable th) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // Retries up to three attempts: the first and second errors refetch, and the third
            // shows whatever tracks already holds, which is the empty view when it is null.
            ++failCount;
            if (failCount >= 3) {
                failCount = 0;
                refreshTracks(FragRhapsodyPlaylistTracks.this.tracks);
                return;
            }
            PlaylistService.getPlaylistTracks(playlist.id, this, false);
        }

        @Override
        public void onSuccess(List<RhapsodyTrack> result) {
            // Refresh tracks.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failCount = 0;
            refreshTracks(result);
        }
    }

    /**
     * Nothing to set up on this page.
     */
    @Override
    public void initUtils() {
    }
}
