/*
 * Shows one Deezer album as a pull-to-refresh track list under a header with cover art, artist,
 * track count, total length and play and preset buttons. The caller hands in the album with
 * setAlbum before the view is built. onCreateView then builds the views once and wires the click
 * listeners. onResume fetches the full album when the list is still empty, and handleAlbumResult
 * fills the adapter and header from either the direct result or the retrying AlbumLoadCallback.
 * Playback state is read from the current device's info, both to set the play icon and to decide
 * whether the play button toggles or starts the album.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.views.view.images.roundimage.RoundImageView;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.AlbumAdapter;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Extends FragDeezerBase, which supplies rootView, listView, handler, alarmMode, the loading
 * helpers and the options menu used below.
 */
public class FragDeezerAlbumDetail extends FragDeezerBase {
    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;
    private Button playButton;
    private Button presetButton;
    private ImageView albumImage = null;
    private String albumImageUrl = "";
    private TextView albumInfoView = null;
    private RelativeLayout artistLayout = null;
    private RoundImageView artistImage = null;
    private String artistImageUrl = "";
    private TextView artistNameView = null;
    /**
     * Starts as the entry passed to setAlbum and is replaced by the fully loaded album in
     * handleAlbumResult. Most handlers read its title, url and picture without a null check.
     */
    private DeezerEntry albumEntry = null;
    private AlbumAdapter adapter = null;

    /**
     * Null input is ignored. An album with the same url as the current one keeps the existing
     * entry, so items already loaded into it are not lost. This must run before onCreateView,
     * because the title text is read only once, in initViews.
     */
    public void setAlbum(DeezerEntry album) {
        if (album == null) return;

        if ((albumEntry != null) && (albumEntry.url.equals(album.url))) {
            return;
        }

        albumEntry = album;
    }

    /**
     * rootView is kept across calls, so views are inflated and wired only on the first call.
     * Returning to the fragment reuses them with their adapter data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            // The order matters: bindListeners uses the adapter and buttons that initViews and
            // initHeader create.
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The title is fixed here and is not updated later by bindHeader, so it shows the title
        // from setAlbum.
        titleView.setText(albumEntry == null ? "" : albumEntry.title.toUpperCase());

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        adapter = new AlbumAdapter();
        listView.setAdapter(adapter);

        // The list is only pre-filled when the entry already carries tracks. Otherwise onResume
        // loads them.
        if (albumEntry != null && albumEntry.data != null && albumEntry.data.items != null && albumEntry.data.items.size() > 0) {
            adapter.setData(albumEntry.data.items);
        }

        initHeader();
    }

    /**
     * Builds a square header whose sides both equal menuDrawerWidth and adds it above the list
     * rows.
     */
    private void initHeader() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.deezer_album_header, null);
        convertView.setLayoutParams(new AbsListView.LayoutParams(
                WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth));

        albumImage = (ImageView) convertView.findViewById(R.id.album_image);
        albumInfoView = (TextView) convertView.findViewById(R.id.album_info);

        artistLayout = (RelativeLayout) convertView.findViewById(R.id.artist_layout);
        artistImage = (RoundImageView) convertView.findViewById(R.id.artist_image);
        artistNameView = (TextView) convertView.findViewById(R.id.artist_name);

        playButton = (Button) convertView.findViewById(R.id.vplay);
        presetButton = (Button) convertView.findViewById(R.id.vpreset);
        // The preset button is made visible only when presets are enabled and not locked.
        // Otherwise it keeps the visibility set in the layout.
        if (!AppConfig.presetLocked && AppConfig.presetEnabled)
            presetButton.setVisibility(View.VISIBLE);

        artistLayout.setOnClickListener(clickListener);

        listView.getRefreshableView().addHeaderView(convertView);

        bindHeader(albumEntry);
    }

    /**
     * A null entry leaves the header unchanged. When the artist is missing, only the name is
     * hidden, and the artist image keeps whatever it last showed.
     */
    private void bindHeader(DeezerEntry entry) {
        if (entry == null) return;
        albumInfoView.setText(buildInfoText(entry));
        albumImageUrl = DeezerEntry.getImageUrl(entry.picture);
        loadImage(albumImage, albumImageUrl);

        if (entry.artist != null) {
            artistImageUrl = DeezerEntry.getImageUrl(entry.artist.picture);
            loadImage(artistImage, artistImageUrl);

            artistNameView.setText(entry.artist.title);
            artistNameView.setVisibility(View.VISIBLE);
        } else {
            artistNameView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts every item, including null ones, but sums durations only over non-null items. For
     * example, three tracks of 200, 180 and 220 seconds give 600, which reads "3 <tracks label> ·
     * 00:10:00". Empty or missing track data gives "".
     */
    private String buildInfoText(DeezerEntry album) {
        if (album == null || album.data == null || album.data.items == null || album.data.items.size() == 0)
            return "";

        int songCount = album.data.items.size();
        int totalDuration = 0;
        for (int i = 0; i < album.data.items.size(); i++) {
            DeezerEntry entry = album.data.items.get(i);
            if (entry != null) {
                totalDuration += entry.duration;
            }
        }

        String durationStr = formatDuration(totalDuration);
        String text = songCount + " " + SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks") + " · " + durationStr;
        return text;
    }

    /**
     * Splits a seconds count into zero-padded hours, minutes and seconds. For example, 3725 gives
     * hour 1, minute 2, second 5, which is "01:02:05", and 125 gives "00:02:05". Hours above 99
     * print with more than two digits.
     */
    public static String formatDuration(long duration) {
        long totalSeconds = duration;
        long hour = totalSeconds / 3600;
        long mint = (totalSeconds % 3600) / 60;
        long second = (totalSeconds % 3600) % 60;
        if (hour <= 0) {
            return "00:" + (mint < 10 ? "0" : "") + mint + ":" + (second < 10 ? "0" : "") + second;
        } else {
            return (hour < 10 ? "0" : "") + hour + ":" + (mint < 10 ? "0" : "") + mint + ":" + (second < 10 ? "0" : "") + second;
        }

    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        // Both buttons come from the header, so the null checks guard against a missing header.
        if (playButton != null) {
            playButton.setOnClickListener(clickListener);
        }
        if (presetButton != null) {
            presetButton.setOnClickListener(clickListener);
        }

        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> data) {
                // A track without a stream URL cannot be played, so the user gets a toast and
                // nothing is queued.
                if (data.get(position) == null) return;
                if (data.get(position).streamUrl == null) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
                    return;
                }
                SourceItemBase sourceItem = new SourceItemBase();
                sourceItem.Name = albumEntry.title;
                sourceItem.Source = "Deezer";
                sourceItem.SearchUrl = albumEntry.url;

                // One AlbumInfo is added per row, so the queue has the same length as the list and
                // position indexes into it.
                List<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();
                for (int i = 0; i < data.size(); i++) {
                    AlbumInfo info = new AlbumInfo();
                    albumInfos.add(info);
                }

                // isLogin is 1 only when a user is signed in and their msg equals "Auto_Define";
                // in every other case it is 0.
                if (AccountManager.getInstance().getUserInfo() != null) {
                    sourceItem.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if (AccountManager.getInstance().getUserInfo().msg != null &&
                            AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                        sourceItem.isLogin = 1;
                    } else {
                        sourceItem.isLogin = 0;
                    }
                } else {
                    sourceItem.isLogin = 0;
                }
                sourceItem.sourceVersion = "1.0";

                if (alarmMode) {
                    // LastPlayIndex is 1-based, so tapping the first row (position 0) stores "1".
                    // In alarm mode the host activity must be an AlarmMusicSelectActivity, or the
                    // cast fails.
                    sourceItem.LastPlayIndex = "" + (position + 1);
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(),
                            sourceItem, Arrays.asList(new AlbumInfo()));
                } else {
                    PlaybackService.playQueue(sourceItem, albumInfos, position);
                    showLoading(true);
                }
            }
        });

        adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> data) {
                // Opens the options menu for a single track, using the album cover as its art
                // because the converted track is given the album picture.
                if (data == null || data.get(position) == null) return;
                DeezerEntry entry = data.get(position);

                AlbumInfo info = DeezerAlbumInfo.convert(entry);
                info.albumArtURI = DeezerEntry.getImageUrl(albumEntry.picture);
                List<AlbumInfo> list = Arrays.asList(info);

                showTrackList(list, 0);
                setItemsVisible(true, MENU_OPEN_ARTIST);
                updateMenuItems(entry.actions);
                fetchFavoriteStatus(data, position);

                // A track without a stream URL still shows "queue next" but disabled. Playable
                // tracks let updateQueueButton decide the state.
                if (entry.streamUrl == null) {
                    setItemsVisible(true, MENU_QUEUE_NEXT);
                    setItemEnabled(MENU_QUEUE_NEXT, false);
                } else
                    updateQueueButton();

                showOptionsDialog(rootView);
            }
        });
    }

    @Override
    public void onOptionNineSelected() {
        // super.onOptionNineSelected runs before the isReady gate, so its effects happen even when no
        // preset is added.
        super.onOptionNineSelected();
        // The preset needs albumEntry and the adapter data, which isReady from the base class is
        // expected to confirm.
        if (!isReady()) return;

        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;

        item.search_id = 0;
        item.searchUrl = albumEntry.url;
        item.title = albumEntry.title;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = DeezerEntry.getImageUrl(albumEntry.picture);

        // The local time is appended to the album title so that presets saved from the same album
        // get distinct queue names.
        item.queueName = albumEntry.title + PresetModeItem.getLocalFormatTime();

        item.sourceType = "Deezer";
        item.Url = null;
        item.Metadata = null;
        item.isRadio = false;

        DeezerUserInfoItem userInfo = AccountManager.getInstance().getUserInfo();
        if (userInfo != null) {
            item.loginUserName = userInfo.user_name;
        }

        // Each loaded track is converted in list order. Conversions that return null are skipped,
        // so the preset list can be shorter than the track list.
        int size = adapter.getData() == null ? 0 : adapter.getData().size();
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        for (int i = 0; i < size; i++) {
            AlbumInfo aInfo = DeezerAlbumInfo.convert(adapter.getData().get(i));
            if (aInfo != null) {
                aInfo.album = albumEntry.title;
                list.add(aInfo);
            }
        }
        item.albumlist = list;

        new PubPresetFuc().addPreset(item);
    }

    /**
     * Same track menu as the long click, but it does not touch the open-artist or queue-next
     * items.
     */
    @Override
    protected void showTrackDetail(List<DeezerEntry> data, int position) {
        if (data == null || data.get(position) == null) return;
        DeezerEntry entry = data.get(position);
        AlbumInfo info = DeezerAlbumInfo.convert(entry);
        info.albumArtURI = DeezerEntry.getImageUrl(albumEntry.picture);

        List<AlbumInfo> list = Arrays.asList(info);
        showTrackList(list, 0);
        updateMenuItems(entry.actions);
        showOptionsDialog(rootView);
    }

    /**
     * Maps a device play status to the button drawable: STOPPED and PAUSED_PLAYBACK both show the
     * pause drawable, and PLAYING shows the play drawable. Any other status leaves the icon
     * unchanged.
     */
    private void updatePlayIcon(String playStatus) {
        if (playButton == null) return;

        if (playStatus.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (playStatus.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (playStatus.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    /**
     * If the device is already playing a track from this album, the button steps through states:
     * STOPPED→play→PLAYING, PLAYING→pause→PAUSED_PLAYBACK, PAUSED_PLAYBACK→play→PLAYING. Otherwise
     * it starts the album from its first track.
     */
    private void togglePlayback() {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return;

        DeviceInfoExt info = device.devInfoExt;
        List<DeezerEntry> playlist = adapter.getData();

        if (isPlayingAlbum(playlist)) {
            String newStatus = info.getDlnaPlayStatus();
            if (newStatus.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                newStatus = "PLAYING";
            } else if (newStatus.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                newStatus = "PAUSED_PLAYBACK";
            } else if (newStatus.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                newStatus = "PLAYING";
            }

            // The new status is stored locally right away, so the icon and later toggles reflect
            // it without waiting for the device to report back. An unrecognised status is written
            // back unchanged.
            info.setDlnaPlayStatusByLocal(newStatus);
            updatePlayIcon(newStatus);
        } else {
            if (playlist == null || playlist.size() == 0) return;
            // Only the first track is checked for a stream URL, since playback starts there.
            if (playlist.get(0).streamUrl == null) {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
                return;
            }
            SourceItemBase sourceItem = new SourceItemBase();
            sourceItem.Name = albumEntry.title;
            sourceItem.Source = "Deezer";
            sourceItem.SearchUrl = albumEntry.url;

            if (AccountManager.getInstance().getUserInfo() != null) {
                sourceItem.userID = AccountManager.getInstance().getUserInfo().user_name;
                if (AccountManager.getInstance().getUserInfo().msg != null &&
                        AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                    sourceItem.isLogin = 1;
                } else {
                    sourceItem.isLogin = 0;
                }
            } else {
                sourceItem.isLogin = 0;
            }
            sourceItem.sourceVersion = "1.0";

            if (alarmMode) {
                // Starting from the top means index 0 for playQueue and the 1-based "1" for the
                // alarm source.
                sourceItem.LastPlayIndex = "1";
                AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(),
                        sourceItem, Arrays.asList(new AlbumInfo()));
            } else {
                PlaybackService.playQueue(sourceItem, Arrays.asList(new AlbumInfo()), 0);
                showLoading(true);
            }
        }
    }

    /**
     * Returns true when the device's current Deezer track matches any row. It also updates the
     * play icon as a side effect, setting it from the device status on a match or to the STOPPED
     * drawable when the list is empty.
     */
    private boolean isPlayingAlbum(List<DeezerEntry> playlist) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return false;
        DeviceInfoExt info = device.devInfoExt;
        // Unlike isPlayingEntry, this assumes getDlnaTrackSource is non-null.
        if (info.getDlnaTrackSource().contains("Deezer")) {
            if (playlist == null || playlist.size() == 0) {
                updatePlayIcon("STOPPED");
                return false;
            }

            for (int i = 0; i < playlist.size(); i++) {
                DeezerEntry entry = playlist.get(i);
                if (isPlayingEntry(entry)) {
                    updatePlayIcon(info.getDlnaPlayStatus());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A row counts as playing only when the device source mentions Deezer, the device holds a
     * DeezerAlbumInfo, and all three of these match: the entry id contains the song_id text (for
     * example, an id containing "123" for song_id 123), the titles are equal, and the artist names
     * are equal.
     */
    protected boolean isPlayingEntry(DeezerEntry entry) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return false;

        DeviceInfoExt info = device.devInfoExt;
        String trackSource = info.getDlnaTrackSource();
        if (trackSource == null || !trackSource.contains("Deezer")) {
            return false;
        }

        if (!(info.albumInfo instanceof DeezerAlbumInfo)) return false;
        DeezerAlbumInfo deviceAlbum = (DeezerAlbumInfo) info.albumInfo;
        return entry != null && entry.id.contains("" + deviceAlbum.song_id) &&
                entry.title.equals(deviceAlbum.title) &&
                entry.artist != null && entry.artist.title.equals(deviceAlbum.artist);
    }

    /**
     * Used by the "more" button for the album itself. An entry with no actions opens nothing.
     * Queue-next, open-artist and open-album are hidden because they do not apply to the whole
     * album.
     */
    private void playEntry(DeezerEntry entry) {
        if (entry == null || entry.actions == null || entry.actions.size() == 0) return;
        showTrackList(Arrays.asList(DeezerAlbumInfo.convert(entry)), 0);
        updateMenuItems(entry.actions);
        setItemsVisible(false, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
        showOptionsDialog(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when a album is set and the list is empty, so returning to a filled page does
        // not refetch. The loading overlay is timed at 15000 ms.
        if (albumEntry == null) return;
        if (adapter.getData() == null || adapter.getData().size() == 0) {
            if (albumCallback == null)
                albumCallback = new AlbumLoadCallback();
            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
            DeezerEntry album = DeezerApi.request(albumEntry.url, albumCallback);
            // request may return an entry directly. Passing showLoading true means a null or empty
            // direct result leaves the overlay up for the callback to finish.
            handleAlbumResult(album, true);
        }
    }

    /**
     * Receives the asynchronous album result and re-issues the same request after failures.
     */
    class AlbumLoadCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry data) {
            if (data == null) return;
            // The counter resets on success, so later failures get a fresh set of retries.
            retryCount = 0;
            handleAlbumResult(data, false);
        }

        @Override
        public void onFailure(Throwable e) {
            retryCount++;
            // Failures 1 to 3 each trigger another request. The fourth failure in a row resets the
            // counter, hides the loading dialog, logs, and calls loginDeezer.
            if (retryCount <= 3) {
                // 重试
                DeezerApi.request(albumEntry.url, this);
            } else {
                retryCount = 0;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.log("MUZO-UI", "FragDeezerAlbumDetail中获取AlbumDetail失败次数超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * showLoading tells the method whether the overlay should stay up when there is nothing to
     * show. Callback results (false) always hide it; direct results (true) hide it only on
     * success.
     */
    private void handleAlbumResult(DeezerEntry result, boolean showLoading) {
        if (result == null) {
            if (!showLoading)
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }

        boolean hasData = result.data != null && result.data.items != null && result.data.items.size() > 0;
        if (!hasData) {
            if (!showLoading)
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }

        // The loaded album replaces albumEntry, so later plays and presets use the full entry with
        // its tracks.
        albumEntry = result;
        adapter.setData(result.data.items);
        bindHeader(result);

        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        // Refreshes the play icon against the device's current track once the rows exist.
        isPlayingAlbum(result.data.items);
    }

    /**
     * Created lazily in onResume.
     */
    private AlbumLoadCallback albumCallback = null;

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // When a fragment-hide message arrives, the refresh is posted to the handler so the list
        // redraw and icon check run as a separate step after update returns.
        if ((data instanceof MessageMenuObject) &&
                ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        isPlayingAlbum(adapter.getData());
                    }
                }
            });
        }
    }

    /**
     * Left empty because loading happens in onResume, which runs on every return to the page.
     */
    @Override
    public void initData() {
    }

    /**
     * This is a field initializer, so the listener exists before initViews and initHeader attach
     * it. Each click is routed by comparing the view with the stored buttons and layout.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                // Opens the options menu for the album entry itself, not for a single track.
                playEntry(albumEntry);
            } else if (v == artistLayout) {
                // Opens the artist page only when the album carries an artist, pushing it onto the
                // back stack so the back button returns here.
                if (albumEntry == null || albumEntry.artist == null) return;

                FragDeezerArtistDetail frag = new FragDeezerArtistDetail();
                frag.setArtist(albumEntry.artist);
                addFragment(getActivity(), R.id.vfrag, frag, true);
            } else if (v == playButton) {
                togglePlayback();
            } else if (v == presetButton) {
                onOptionNineSelected();
            }
        }
    };
}
