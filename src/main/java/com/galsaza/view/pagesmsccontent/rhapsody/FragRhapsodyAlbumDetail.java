/*
 * Shows one album's detail page: a header with cover art and option, preset and play buttons, an
 * info header with name, first tag, artist, release date and label, and the album's track list.
 * The album is set before the view is built. Once the entry animation ends, a delayed runnable
 * requests the album details and, in member mode, the track list. AlbumDetailCallback and
 * TrackListCallback then fill the adapter, the info header, the scroll position and the play
 * button. A track tap or the play button builds a source item whose search URL depends on member
 * mode, and passes it to PlaybackService, or in alarm mode to the hosting alarm selection
 * activity.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyUrls;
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
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Fields used here but not declared here (rootView, listView, handler, resources, alarmMode,
 * userId, dialog) are inherited from FragRhapsodyBase, as are the menu and artwork helpers.
 */
public class FragRhapsodyAlbumDetail extends FragRhapsodyBase {
    // 标题栏
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;

    /**
     * Read at view creation for the title and cover. When it is null, enablePullToRefresh returns
     * before adding headers or creating trackAdapter, so the list stays empty.
     */
    private RhapsodyAlbum album = null;

    // selected track
    private String selectedTrackId = null;

    // member
    private boolean memberMode = false;
    /**
     * Receives the album in onAlbumAction, but only while memberMode is true.
     */
    private FragRhapsodyMemberData memberData;

    // add to menu
    private boolean pendingPlaylistOpen = false;


    // 正文
    private View headerLayout = null; // 目前的列表的头文件
    private Button optionButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ImageView coverImage = null;

    /**
     * The page's title bar, made visible in initViews, holding the back and more buttons.
     */
    View headerView;

    /**
     * Stays invisible until showAlbumInfo fills it, and is hidden again when an album request
     * fails.
     */
    private View infoHeader = null;
    private TextView nameView = null;
    private TextView tagView = null;
    private ImageButton viewMoreButton = null;
    private TextView artistView = null;
    private TextView releaseDateView = null;
    private TextView labelView = null;

    /**
     * Android Inflator
     */
    private LayoutInflater inflater = null;

    /**
     * Left null if album was null when the view was built, because the adapter is only created
     * after that check.
     */
    private TrackAdapter trackAdapter = null;

    /**
     * Set this before the fragment is shown: initViews, the cover load and the delayed request in
     * onAnimationEnded all read it.
     */
    public void setAlbum(RhapsodyAlbum album) {
        this.album = album;
    }

    /**
     * Fills the page with tracks the caller already has (a search result's album tracks), so
     * they need not be loaded.
     */
    public void updateTracks(List<RhapsodyTrack> tracks) {
        // Both null checks let this run before the view exists (only the album is updated) or
        // after (the adapter is refreshed too).
        if (album != null) {
            album.tracks = tracks;
        }
        if (trackAdapter != null) {
            trackAdapter.setTracks(tracks);
        }
    }

    /**
     * Used by scrollToSelectedTrack after tracks load; an empty id means no scrolling.
     */
    public void setSelectedTrackId(String selectedTrackId) {
        this.selectedTrackId = selectedTrackId;
    }

    /**
     * 设置成员模式
     *
     * @param mode       第一个参数即是或否
     * @param memberData 第二个参数是回调的类
     */
    public void setMemberMode(boolean mode, FragRhapsodyMemberData memberData) {
        // Member mode loads tracks through a separate request, builds search URLs without the
        // extra format argument, and returns the album through memberData.
        memberMode = mode;
        this.memberData = memberData;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is built once and cached in rootView, so a fragment that comes back reuses it
        // without binding listeners twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            // Kept for enablePullToRefresh, which inflates both list headers with it.
            this.inflater = LayoutInflater.from(getActivity());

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
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // Blank when no album is set; showAlbumInfo replaces it with the loaded name in upper
        // case.
        titleView.setText(album == null ? "" : album.name.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources
                .getColor(R.color.vlist_sperator_gray)));
        // The divider gets a color but zero height, so no line shows between rows.
        listView.getRefreshableView().setDividerHeight(0);
        // Builds both list headers and the track adapter; it needs listView, so it must run after
        // the list is looked up.
        enablePullToRefresh();
    }

    private void enablePullToRefresh() {
        headerLayout = inflater.inflate(R.layout.rhapsody_header_layout, null);
        // The header spans the app's menu drawer width and is a fixed dimension resource tall.
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150)));
        coverImage = (ImageView) headerLayout.findViewById(R.id.vcontent_header_img);
        optionButton = (Button) headerLayout.findViewById(R.id.voption);
        // INVISIBLE rather than GONE, so the button keeps its space in the header layout in alarm
        // mode.
        optionButton.setVisibility(alarmMode ? View.INVISIBLE : View.VISIBLE);
        presetButton = (Button) headerLayout.findViewById(R.id.vpreset);
        playButton = (Button) headerLayout.findViewById(R.id.vplay);
        // The preset button is removed either by app configuration or in alarm mode.
        if (AppConfig.hidePreset || alarmMode) {
            presetButton.setVisibility(View.GONE);
        }

        infoHeader = inflater.inflate(R.layout.rhapsody_header1_layout, null);
        infoHeader.setVisibility(View.INVISIBLE);

        nameView = (TextView) infoHeader.findViewById(R.id.name);
        tagView = (TextView) infoHeader.findViewById(R.id.tag);
        viewMoreButton = (ImageButton) infoHeader.findViewById(R.id.view_more);

        artistView = (TextView) infoHeader.findViewById(R.id.artist_name);
        releaseDateView = (TextView) infoHeader.findViewById(R.id.release_date);
        labelView = (TextView) infoHeader.findViewById(R.id.label);

        nameView.setTextColor(ThemeColors.colorOverlay);
        tagView.setTextColor(ThemeColors.colorSecondary);
        artistView.setTextColor(ThemeColors.colorSecondary);
        releaseDateView.setTextColor(ThemeColors.colorSecondary);
        labelView.setTextColor(ThemeColors.colorSecondary);

        // With no album, the views are still looked up so bindListeners can attach to them, but no
        // headers or adapter are added.
        if (album == null) {
            return;
        }
        // Cover header first, then info header. Item clicks and scrolling subtract
        // getHeaderViewsCount to turn list positions into track indexes.
        listView.getRefreshableView().addHeaderView(headerLayout);
        listView.getRefreshableView().addHeaderView(infoHeader);

        // 列表使用
        trackAdapter = new TrackAdapter();
        trackAdapter.setAlarmMode(alarmMode);
        // listCallback opens the option menu for a track when the adapter reports loaded tracks.
        trackAdapter.setTrackLoadCallback(listCallback);
        listView.setAdapter(trackAdapter);

        // 加载封面
        showUpgradeDialog();
    }

    private void showUpgradeDialog() {
        if (album == null) {
            return;
        }
        String template = "https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1";
        // The album id fills the %s in the image server template, asking for a single 500 by 500
        // image.
        String file = String.format(template, album.id);
        loadArtwork(coverImage, file);

    }

    /**
     * Fills the info header from a loaded album and only then makes it visible. Only the first tag
     * is shown, and the tag view stays hidden when there are none.
     */
    private void showAlbumInfo(RhapsodyAlbum value) {
        titleView.setText(value.name.toUpperCase());
        nameView.setText(value.name);
        tagView.setVisibility(View.GONE);
        if (value.tags != null && value.tags.names != null && value.tags.names.size() > 0) {
            tagView.setText(value.tags.names.get(0));
            tagView.setVisibility(View.VISIBLE);
        }

        // Without an artist, the artist view keeps its previous text.
        if (value.artist != null) {
            artistView.setText(value.artist.name);
        }
        // Labels come from skin strings; the release date goes through formatDate, and a null
        // label shows as empty text.
        releaseDateView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Release_Date") + ": " + formatDate(value.releaseDate));
        labelView.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Label")+": "+((value.label == null) ? "" : value.label));
        infoHeader.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        viewMoreButton.setOnClickListener(clickListener);

        optionButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);

        // 列表播放
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An expired subscription stops playback before any position work.
                if (checkSubscriptionExpired()) {
                    return;
                }

                int count = listView.getRefreshableView().getHeaderViewsCount();
                // The position counts the header views. With the two headers added above, a tap at
                // position 2 gives actualPos 0, the first track.
                int actualPos = position - count; // 实际上在列表中该项的位置
                if (album == null || album.tracks == null || album.tracks.size() == 0) {
                    return;
                }

                // Taps on the headers give a negative actualPos and are ignored, as are positions
                // past the track list.
                if (actualPos >=0 && actualPos < album.tracks.size())
                {
                    NapsterSourceItem item = new NapsterSourceItem();
                    item.Name = album.name;
                    item.Source = getSourceName();
                    item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
                    // Member mode formats only the album id. Otherwise the keyed format also gets
                    // a fixed second argument.
                    if (memberMode) {
                        item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormat(), album.id);
                    } else {
                        item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormatWithKey(), album.id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
                    }

                    // In alarm mode the tapped album and track go to the alarm selection instead
                    // of playing, so login data is not needed.
                    if (alarmMode) {
                        addToQueue(item, actualPos);
                        return;
                    }
                    RhapsodyGetUserInfoItem userInfoItem = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
                    // A user-info message of "Auto_Define" marks the source as logged in and
                    // supplies the user id.
                    if ((userInfoItem != null) && (userInfoItem.msg != null) && userInfoItem.msg.equals("Auto_Define")) {
                        item.isLogin = 1;
                        item.userID = userInfoItem.username;
                    } else {
                        item.isLogin = 0;
                    }

                    // One empty AlbumInfo per track, so the list length matches the album and
                    // actualPos is a valid index into it.
                    List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < album.tracks.size(); i++) {
                        AlbumInfo info = new AlbumInfo();
                        infos.add(info);
                    }
                    PlaybackService.playSource(item, infos, actualPos);

                    // Shows a loading indicator after the play request is handed to
                    // PlaybackService.
                    setLoadingIndicator(true);
                }


            }
        });
    }

    /**
     * Builds an alarm entry from the source item's search URL. lastPlayIndex is one-based: pos 0
     * is stored as 1. The activity cast means this only works inside AlarmMusicSelectActivity.
     */
    private void addToQueue(SourceItemBase item, int pos) {
        org.teleal.cling.support.playqueue.callback.model.PlayListInfo value = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
        value.searchUrl = item.SearchUrl;
        value.lastPlayIndex = pos + 1;

        AlarmMusicItem musicItem = new AlarmMusicItem(getSourceName(), value);
        musicItem.setName(item.Name);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(musicItem);

    }

    // 预置
    private void addToPreset() {
        if (album == null) {
            return;
        }
        // 指定至预置位置
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
        // Paging fields are zeroed and URL and metadata are left null; the preset is identified by
        // its search URL.
        item.search_id = 0L;
        if (memberMode) {
            item.searchUrl = String.format(RhapsodyUrls.albumUrlFormat(), album.id);
        } else {
            item.searchUrl = String.format(RhapsodyUrls.albumUrlFormatWithKey(), album.id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
        }
        item.title = album.name;
        item.search_page = 0;
        item.page_count = 0;
        String imageUrlTemplate = "https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1";
        item.strImgUrl = String.format(imageUrlTemplate, album.id);
        item.albumlist = null;
        item.queueName = album.name;
        item.sourceType = getSourceName();
        item.Url = null;
        item.Metadata = null;
        item.isRadio = false;
        item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;

        // PubPresetFuc receives the item, including the activity and root view set above.
        PubPresetFuc pub = new PubPresetFuc();
        pub.addPreset(item);
    }

    /**
     * In alarm mode, selects the whole album from its first track. Otherwise, if this album is
     * already playing, toggles play and pause; if not, starts it from the beginning.
     */
    private void handlePlayClick() {
		/* 清單播放 */
        if (alarmMode) // 是闹钟模式，只需要关心queueUrl就可以了，不用关心当前的播放状况
        {
            if (album == null || album.tracks == null || album.tracks.size() == 0) {
                return;
            }
            SourceItemBase item = new SourceItemBase();
            item.Name = album.name;
            item.Source = getSourceName();

            if (memberMode) {
                item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormat(), album.id);
            } else {
                item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormatWithKey(), album.id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
            }

            // Index 0 is stored as lastPlayIndex 1, the first track.
            addToQueue(item, 0);
            return;
        }


        // 首先检查当前有没有播放这个列表
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // With no current device, the play button does nothing outside alarm mode.
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;

        // Also updates the play button icon to the device's state when a track matches.
        boolean isCurrentTrackPlaying = isCurrentAlbumPlaying(album.tracks);

        if (isCurrentTrackPlaying) {
            // 播放按钮与暂停按钮切换
            String playState = deviceInfoExt.getDlnaPlayStatus();
            String playStateAfterSwitch = playState;
            // STOPPED and PAUSED_PLAYBACK call play and PLAYING calls pause. Any other state
            // leaves playback and the icon unchanged.
            if (playState.equals("STOPPED")) {
                WAApplication.instance.getPlayController().play();
                playStateAfterSwitch = "PLAYING";
            } else if (playState.equals("PLAYING")) {
                WAApplication.instance.getPlayController().pause();
                playStateAfterSwitch = "PAUSED_PLAYBACK";
            } else if (playState.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getPlayController().play();
                playStateAfterSwitch = "PLAYING";
            }
            // Writes the new state locally, so the icon and later checks see it before the device
            // reports back.
            deviceInfoExt.setDlnaPlayStatusByLocal(playStateAfterSwitch);
            updatePlayButton(playStateAfterSwitch);
        } else {
            if (checkSubscriptionExpired()) {
                return;
            }
            if (album == null || album.tracks == null || album.tracks.size() == 0) {
                return;
            }
            NapsterSourceItem item = new NapsterSourceItem();
            item.Name = album.name;
            item.Source = getSourceName();
            item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
            if (memberMode) {
                item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormat(), album.id);
            } else {
                item.SearchUrl = String.format(RhapsodyUrls.albumUrlFormatWithKey(), album.id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
            }


            RhapsodyAccountManager manager = RhapsodyAccountManager.getInstance();
            RhapsodyGetUserInfoItem userInfoItem = manager.getUserInfo(getSourceName());
            if ((userInfoItem != null) && (userInfoItem.msg != null) && userInfoItem.msg.equals("Auto_Define")) {
                item.isLogin = 1;
                item.userID = userInfoItem.username;
            } else {
                item.isLogin = 0;
            }

            // A single AlbumInfo at index 0 starts the album from its beginning, whereas a track
            // tap sends one entry per track plus the tapped index.
            PlaybackService.playSource(item, Arrays.asList(new AlbumInfo()), 0);
            setLoadingIndicator(true);
        }
    }


    /**
     * Opens the option menu for the whole album: converts it to one AlbumInfo and shows option 2
     * while hiding the others. It sets pendingPlaylistOpen so a following addAlbumToPlaylist opens
     * the playlist picker for this album.
     */
    private void showAlbumTracks() {
        if (album == null) {
            return;
        }

        List<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();
        albumInfos.add(RhapsodyAlbumInfo.convert(album));
        showTrackList(albumInfos, 0);

        setOptionVisible(2, true);
        updateAlbumButtons(album);
        loadAlbumStatus(album);
        setOptionsVisible(false, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        pendingPlaylistOpen = true;
        onCancelClicked(rootView);
    }

    /**
     * 成员模式下返回上一页，并把专辑交给 memberData
     *
     * @param album 专辑
     */
    @Override
    protected void onAlbumAction(RhapsodyAlbum album) {
        // Outside member mode this does nothing. In member mode it leaves the page first, then
        // passes the album back.
        if (memberMode) {
            FragmentSwitcher.popBackStack(getActivity());
            if (memberData != null) {
                memberData.onAlbumAction(album);
            }
        }
    }

    /**
     * Turns epoch milliseconds into an English full month name, an unpadded day, a comma with no
     * space, and a four-digit year.
     */
    private String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("MMMM d,yyyy", Locale.ENGLISH);
        return format.format(new Date(date));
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
        // Loading starts only after the entry animation, not in initData.
        super.onAnimationEnded();

        // The loading indicator is given a 5000 ms limit in case neither callback dismisses it.
        showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);
        // The requests start 150 ms after the animation ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Callbacks are created once and reused, so their failure counters carry over
                // between loads.
                if (albumCallback == null) {
                    albumCallback = new AlbumDetailCallback();
                }

                // In member mode, tracks come from a separate request and the album request
                // supplies the label. Otherwise the album response carries the tracks.
                if (memberMode) {
                    if (trackCallback == null) {
                        trackCallback = new TrackListCallback();
                    }
                    PlaylistService.loadAlbumTracks(userId, album.id, true, trackCallback);

                    PlaylistService.getAlbum(album.id, albumCallback);
                } else {
                    PlaylistService.getAlbum(album.id, albumCallback);
                }
            }
        }, 150l);


    }

    /**
     * Needs trackAdapter, so it only works when the album was set at view creation.
     */
    private void setTrackQueueTracks(List<RhapsodyTrack> tracks) {
        trackAdapter.setTracks(tracks);
    }

    /**
     * True only when the device's track source contains this source's name and some track id is
     * reported playing. As a side effect, it sets the play button to the device state, or to
     * STOPPED when the list is empty.
     */
    private boolean isCurrentAlbumPlaying(List<RhapsodyTrack> tracks) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return false;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;

        if (!deviceInfoExt.getDlnaTrackSource().contains(getSourceName())) {
            // 播放的不属于这组歌单的元素，返回FALSE
            return false;
        }

        // 如果传入没有元素，那么肯定不是播放状态，即恢复成默认值
        if (tracks == null || tracks.size() == 0) {
            updatePlayButton("STOPPED");
            return false;
        }

        // The first playing track decides; the rest are not checked.
        for (int i = 0; i < tracks.size(); i++) {
            RhapsodyTrack track = tracks.get(i);
            if (isTrackPlaying(track.id)) {
                String playState = deviceInfoExt.getDlnaPlayStatus();
                updatePlayButton(playState);
                return true;
            }
        }

        return false;
    }

    /**
     * 更新播放按钮的状态
     *
     * @param value 更新成的新的状态
     */
    private void updatePlayButton(String value) {
        // In alarm mode the play button icon is never changed.
        if (alarmMode) {
            return;
        }

        // STOPPED and PAUSED_PLAYBACK share one drawable and PLAYING uses the other; unknown
        // states leave the icon as it is.
        if (value.equals("STOPPED")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        } else if (value.equals("PLAYING")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
        } else if (value.equals("PAUSED_PLAYBACK")) {
            playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    /**
     * Scrolls the list to the track whose id equals selectedTrackId. Tracks that are missing, or
     * an empty id, leave the scroll position as it is.
     */
    public void scrollToSelectedTrack(RhapsodyAlbum album) {
        if (StringUtils.isEmpty(selectedTrackId)) {
            return;
        }

        if (album == null || album.tracks == null || album.tracks.size() == 0) {
            return;
        }

        int foundIndex = -1;
        for (int i = 0; i < album.tracks.size(); i++) {
            RhapsodyTrack track = album.tracks.get(i);
            if (selectedTrackId.equals(track.id)) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex != -1) {
            // 找到了,滚动到该位置
            listView.getRefreshableView().setSelection(foundIndex + listView.getRefreshableView().getHeaderViewsCount());
        }
    }

    /**
     * Left empty; data loads from onAnimationEnded instead.
     */
    @Override
    public void initData() {
    }

    @Override
    public void addAlbumToPlaylist() {
        // Without the flag set by showAlbumTracks, the base class handles the request.
        if (!pendingPlaylistOpen) {
            super.addAlbumToPlaylist();
        } else {
            if (album.tracks == null || album.tracks.size() == 0) {
                return;
            }

            // Target 2 with this album opens the user's playlists for adding the album; the flag
            // is cleared and any open dialog is dismissed.
            FragRhapsodyMyPlaylists playlists = new FragRhapsodyMyPlaylists();
            playlists.setTarget(2, null, album);
            replaceFragment(getActivity(), R.id.vfrag, playlists, true);

            pendingPlaylistOpen = false;

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject view = (MessageMenuObject) data;
            if (view.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackAdapter.notifyDataSetChanged();
                        isCurrentAlbumPlaying(album.tracks);
                    }
                });

            }
        }
    }

    /**
     * Created lazily in onAnimationEnded.
     */
    AlbumDetailCallback albumCallback = null;

    /**
     * The adapter calls this with the loaded tracks and the tapped index. It converts each track
     * to an AlbumInfo and opens the option menu for the track at pos. It clears
     * pendingPlaylistOpen, so adding to a playlist then goes through the base class.
     */
    BaseTrackAdapter.TrackLoadCallback listCallback = new BaseTrackAdapter.TrackLoadCallback() {
        @Override
        public void onTracksLoaded(int pos, List<RhapsodyTrack> trackList) {
            if (trackList == null || trackList.size() == 0) {
                return;
            }

            List<AlbumInfo> albumInfos = new ArrayList<AlbumInfo>();
            for (RhapsodyTrack track : trackList) {
                albumInfos.add(RhapsodyAlbumInfo.convert(track, getSourceName()));
            }
            showTrackList(albumInfos, pos);
            setOptionVisible(2, true);
            RhapsodyTrack track = trackList.get(pos);
            refreshTrackButtons(track);
            fetchTracks(track);
            refreshTrackFavorites(track);
            fetchTrackStatus(track);

            updatePlaylistMenu();
            setOptionVisible(9, false);
            setOptionVisible(10, true);
            setOptionVisible(13, false);
            setOptionVisible(14, false);
            pendingPlaylistOpen = false;
            onCancelClicked(rootView);
        }
    };

    /**
     * Handles the album request. It dismisses the loading dialog either way; on success it resets
     * the failure counter and fills the page.
     */
    class AlbumDetailCallback implements RhapsodyCallbacks.KeyedCallback<RhapsodyAlbum, String> {
        private int failureCount = 0;

        @Override
        public void onSuccess(RhapsodyAlbum rhapsodyAlbum, String s) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount = 0;
            // Member mode keeps its own album and separately loaded tracks and only copies the
            // label. Otherwise the response replaces the album and supplies the tracks.
            if (memberMode) {
                album.label = rhapsodyAlbum.label;
                setTrackQueueTracks(album.tracks);
            } else {
                album = rhapsodyAlbum;
                trackAdapter.setTracks(rhapsodyAlbum.tracks);
            }
            // The info header always comes from the response, even in member mode.
            showAlbumInfo(rhapsodyAlbum);
            scrollToSelectedTrack(album);
            isCurrentAlbumPlaying(album.tracks);
        }

        @Override
        public void onFailure(Throwable throwable, String s) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount += 1;
            // On failure, the info header is hidden again.
            infoHeader.setVisibility(View.INVISIBLE);

            if (failureCount >= 3) {
                return;
            }
        }
    }

    /**
     * Handles the member-mode track request: stores the tracks on the album, then refreshes the
     * list, the scroll position and the play button.
     */
    class TrackListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyTrack> {
        private int failureCount = 0;

        @Override
        public void onSuccess(List<RhapsodyTrack> artists) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount = 0;
            album.tracks = artists;
            trackAdapter.setTracks(album.tracks);
            scrollToSelectedTrack(album);
            isCurrentAlbumPlaying(album.tracks);
        }

        @Override
        public void onFailure(Throwable throwable) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount += 1;
            if (failureCount >= 3) {
                return;
            }
        }
    }

    /**
     * Tells the buttons apart by identity, because all six header and title-bar buttons share this
     * listener.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View source) {
            if (source == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (source == moreButton) {
                // The more button opens the search page on the same back stack.
                FragRhapsodySearch fragment = new FragRhapsodySearch();
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            } else if (source == viewMoreButton) {
                // Without an artist on the album, the arrow does nothing.
                if (album.artist == null) {
                    return;
                }
                FragRhapsodyArtistDetail fragment = new FragRhapsodyArtistDetail();
                fragment.setArtist(album.artist);
                replaceFragment(getActivity(), R.id.vfrag, fragment, true);
            } else if (source == optionButton) {
                showAlbumTracks();
            } else if (source == playButton) {
                handlePlayClick();
            } else if (source == presetButton) {
                addToPreset();
            }

        }
    };

    /**
     * Created lazily, and only in member mode.
     */
    FragRhapsodyAlbumDetail.TrackListCallback trackCallback = null;
}
