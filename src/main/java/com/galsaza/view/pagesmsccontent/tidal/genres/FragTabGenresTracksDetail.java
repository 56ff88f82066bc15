/*
 * Shows the Tidal detail page for one album or playlist: a header with cover and action buttons,
 * the item's track list, and a grid of other albums by the same artist. setItem supplies the item
 * and its source flag before the view exists; onActivityCreated then loads the cover and fires
 * three requests (tracks, other albums, the user's favorites). The tracks and other-albums
 * callbacks share the static counters expectedLoads and completedLoads, and only when both have
 * answered is the loading dialog dismissed and refreshContentVisibility run to fill the adapters.
 * The favorites answer sets isFavorite, which drives the heart icon and whether a heart tap adds
 * or deletes a favorite.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.FragTiDalMain;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * Acts as an Observer only so that update can refill the lists when a fragment-hide menu message
 * arrives; the base class also receives each message first.
 */
public class FragTabGenresTracksDetail extends FragTidalBase implements Observer {

    /**
     * Static, so shared by every instance: setItem resets them to 2 expected and 0 completed, and
     * each tracks or other-albums callback adds one. Example: tracks answer first (completed 1,
     * nothing shown), albums answer next (completed 2 >= 2), so the dialog closes and the content
     * is refreshed once.
     */
    private static int expectedLoads = 0;
    private static int completedLoads = 0;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    private LinearLayout tabHostLayout = null;

    /**
     * Created with the fragment, so every posted Runnable below runs on the thread that created
     * it; the callbacks use it to move view changes there.
     */
    private Handler handler = new Handler();

    /**
     * Static page index passed to track loading and to both URL builders; the code in this class
     * never changes it from 0.
     */
    private static int pageNumber = 0;

    private TrackListAdapter trackAdapter = null;
    private TiDalTracksBaseItem currentItem = null;
    /**
     * Source flag from setItem, such as "albums" or "playlists"; it selects IDs, URLs and favorite
     * categories. Most checks compare it case-sensitively, initViews does not, and the default ""
     * matches no branch.
     */
    private String sourceName = "";

    private Resources resources = null;

    /**
     * False until refreshCallback checks the favorites list; add and delete successes flip it, and
     * a heart tap reads it to choose the request.
     */
    private boolean isFavorite = false;

    private TiDalGetUserInfoItem userInfo = null;

    /**
     * Holds the last favorites list given to checkFavorite, including null.
     */
    private List<TiDalTracksBaseItem> existingItems = null;

    private View headerView = null;
    private ImageView headerImage = null;
    private Button heartButton = null;
    private Button presetButton = null;
    private Button playButton = null;

    private TextView subtitleView = null;
    private TextView infoView = null;
    private ExpendListView tracksListView = null;

    private AlbumGridAdapter albumAdapter = null;

    private LinearLayout albumsContainer = null;
    private RelativeLayout albumsTitleLayout = null;
    private TextView albumsTitleView = null;
    private TextView moreAlbumsView = null;
    private ExpendGridView albumsGridView = null;

    /**
     * Filled by otherAlbumsCallback with the current album removed; read by
     * refreshContentVisibility, indexed by grid taps and passed to the more-albums page.
     */
    private List<TiDalTracksBaseItem> otherAlbums = null;
    /**
     * Filled by loadTracksCallback and pushed into trackAdapter by refreshContentVisibility.
     */
    private List<TiDalTracksBaseItem> trackItems = null;

    /**
     * Must run before the fragment reaches onActivityCreated, otherwise currentItem is null and
     * nothing is loaded. Resetting the shared counters here means the two loads started afterwards
     * are counted from zero.
     */
    public void setItem(TiDalTracksBaseItem item, String flag) {
        currentItem = item;
        sourceName = flag;

        expectedLoads = 2;
        completedLoads = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view re-creation; when reused it is first detached from
        // its old parent, because Android refuses to add a view that already has a parent.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_tidal_tracks_detail, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent)
                parent.removeView(rootView);
        }

        // Runs on every view creation, including a reused root, so views, adapters and listeners
        // are bound again each time.
        initViews();
        setListeners();

        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without an item no cover, tracks, albums or favorites are requested.
        if (null == currentItem) return;

        // 加载封面
        if (!TextUtils.isEmpty(currentItem.albumArtURI)) {
            // Loads as a bitmap with memory caching on and source-data disk caching; the shared
            // placeholder and error image cover the wait and a failed load.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false).setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();

            // A loaded bitmap replaces the header; a failure restores the default Tidal header
            // image. With an empty URI the image set in initViews stays.
            GlideMgtUtil.loadBitmap(getContext(), currentItem.albumArtURI, config, new BitmapLoadingListener() {
                @Override
                public void onSuccess(Bitmap bm) {
                    BackgroundImageLoader.setBitmap(headerImage, bm);
                }

                @Override
                public void onError() {
                    BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
                }
            });
        }

        // All three requests start together, but only tracks and other albums count toward
        // expectedLoads; the favorites request only drives the heart button.
        loadTracks();
        loadOtherAlbums();
        loadUserLists();
    }

    private void loadOtherAlbums() {
        if (null == currentItem) return;

        // Asks for up to 50 albums from offset 0 for the artist with the item's Singer_ID, with
        // 160x160 covers; the answer goes to otherAlbumsCallback.
        SearchApi.getArtistItems("artists", "" + currentItem.Singer_ID,
                "160x160", "ALBUMS", 0, 50, otherAlbumsCallback);
    }

    /**
     * 初始化Frag元素
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.content_header);
        // Header is as wide as menuDrawerWidth and two fifths as tall; for example a width of 1000
        // gives a height of 400.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5));
        headerImage = (ImageView) rootView.findViewById(R.id.vcontent_header_img);
        heartButton = (Button) rootView.findViewById(R.id.vheart);
        presetButton = (Button) rootView.findViewById(R.id.vpreset);
        playButton = (Button) rootView.findViewById(R.id.vplay);

        // The heart is hidden in alarm mode; the lines below hide the preset button in alarm mode
        // or by config, and the config flag can hide the heart in any mode.
        heartButton.setVisibility((alarmMode) ? (Button.INVISIBLE) : (Button.VISIBLE));
        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);

        presetButton.setVisibility(Button.VISIBLE);
        if (AppConfig.hidePresetButton || alarmMode) presetButton.setVisibility(Button.INVISIBLE);
        if (AppConfig.hideHeartButton) heartButton.setVisibility(Button.INVISIBLE);

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        // The tab host is never used on this page.
        tabHostLayout.setVisibility(View.GONE);

        tracksListView = (ExpendListView) rootView.findViewById(R.id.vtracks);

        albumsContainer = (LinearLayout) rootView.findViewById(R.id.content_albums);
        albumsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.vtitle_albums);
        albumsTitleView = (TextView) rootView.findViewById(R.id.grounp_albums);
        moreAlbumsView = (TextView) rootView.findViewById(R.id.vmore_albums);
        albumsGridView = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);

        albumAdapter = new AlbumGridAdapter(getActivity(), "ALBUMS", 4);
        albumsGridView.setAdapter(albumAdapter);

        albumsTitleView.setText(SkinStrings.getString("tidal_OTHER_ALBUMS").toUpperCase());
        // Kept hidden until refreshContentVisibility finds at least one other album.
        albumsContainer.setVisibility(View.GONE);
        moreAlbumsView.setText(SkinStrings.getString("tidal_More"));

        // Null titles show as empty text; otherwise the title is upper-cased.
        if (null != currentItem) {
            titleView.setText(currentItem.title == null ? "" : currentItem.title.toUpperCase());
        }

        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);

        // Captured once here; loadUserLists skips the favorites request when it is null.
        userInfo = TidalAccountManager.getInstance().getUserInfo();

        trackAdapter = new TrackListAdapter(getActivity(), -1);
        trackAdapter.setAlarmMode(alarmMode);

        // Case-insensitive, so both "albums" and "ALBUMS" hide the track numbers; every other
        // source shows them.
        if (sourceName.toUpperCase().equals("albums".toUpperCase())) {
            trackAdapter.setShowIndex(false);
        } else {
            trackAdapter.setShowIndex(true);
        }

        tracksListView.setAdapter(trackAdapter);
    }

    /**
     * 初始化Frag控件监听事件
     */
    @Override
    public void setListeners() {
        // All buttons share one listener, which tells them apart by view identity.
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        heartButton.setOnClickListener(clickListener);
        moreAlbumsView.setOnClickListener(clickListener);

        // Grid taps open a nested detail page for that album; track taps start playback from that
        // track.
        albumAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openAlbumDetail(position);
            }
        });
        trackAdapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                playTrack(position);
            }
        });
        // Builds the options dialog for one track: the adapter's list is converted to AlbumInfo,
        // items that fail conversion are dropped, and the dialog opens anchored on the track list.
        trackAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int position, List<TiDalTracksBaseItem> list) {
                // A null or empty list opens no dialog.
                if (null == list || list.size() <= 0) return;

                int itemCount = list.size();
                List<AlbumInfo> tracklist = new ArrayList<AlbumInfo>();

                for (int index = 0; index < itemCount; ++index) {
                    TiDalTracksBaseItem item = list.get(index);
                    AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(item);
                    if (null != albumInfo) tracklist.add(albumInfo);
                }

                showTrackList(tracklist, position);

                // Fixes which options the dialog offers for a track row before showing it.
                setFirstOptionVisible(false);
                refreshAddVisibility();
                setOptionFourVisible(true);
                setOptionSevenVisible(true);
                setOptionSixVisible(true);

                showOptionsDialog(tracksListView);
            }
        });
    }

    /**
     * 应用皮肤资源
     */
    @Override
    public void applyTheme() {
        applyHeaderColors();
    }

    /**
     * Tints the section icon with the theme text color and puts it left of the albums title, while
     * the title and the "more" link take the overlay color.
     */
    private void applyHeaderColors() {
        int overlayColor, textColor;
        overlayColor = ThemeColors.colorOverlay;
        textColor = ThemeColors.colorText;

        Drawable elav = SkinStrings.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.sourcemanage_tidalhome_009), textColor);
        if (null != elav) {
            // setCompoundDrawables draws using the drawable's own bounds, so they must be set
            // first or the icon would have zero size.
            elav.setBounds(0, 0, elav.getMinimumWidth(), elav.getMinimumHeight());
            albumsTitleView.setCompoundDrawables(elav, null, null, null);
        }

        albumsTitleView.setTextColor(overlayColor);

        moreAlbumsView.setTextColor(overlayColor);
    }

    /**
     * Builds a preset from the tracks currently in the adapter and opens the preset dialog; with
     * no adapter or no tracks nothing happens.
     */
    private void addPresetItem(View parent) {
        if (null == trackAdapter) return;

        List<TiDalTracksBaseItem> items = trackAdapter.getTracks();

        if (null != items && items.size() > 0) {
            List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
            int itemCount = items.size();

            for (int index = 0; index < itemCount; ++index) {
                TiDalTracksBaseItem item = items.get(index);
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(item);
                if (null != albumInfo) tracks.add(albumInfo);
            }

            String url = "";
            String strUUID = "";

            // Playlists are keyed by uuid, the "albums" source by album_id, and every other source
            // by song_id.
            if (currentItem instanceof TiDalPlaylistsTracksItem) {
                strUUID = ((TiDalPlaylistsTracksItem) currentItem).uuid;
            } else {
                if (sourceName.equals("albums")) {
                    strUUID = "" + currentItem.album_id;
                } else if (sourceName.equals("ALBUMS")
                        || sourceName.equals("EPSANDSINGLES")
                        || sourceName.equals("COMPILATIONS")) {
                    strUUID = "" + currentItem.song_id;
                } else {
                    strUUID = "" + currentItem.song_id;
                }
            }

            // Playlists use the generic builder with page 0; all other sources use the album URL
            // with the shared pageNumber.
            if (sourceName.equals("playlists")) {
                url = TidalUrlBuilder.buildUrl("playlists", strUUID, 0, currentItem.track);
            } else {
                url = TidalUrlBuilder.buildAlbumUrl(strUUID, pageNumber, currentItem.track);
            }

            PresetModeItem presetItem = new PresetModeItem();
            presetItem.activity = getActivity();
            presetItem.parent = parent;
            presetItem.search_id = 0L;
            presetItem.searchUrl = url;
            presetItem.title = currentItem.title;
            presetItem.search_page = 0;
            presetItem.page_count = 0;
            presetItem.strImgUrl = currentItem.albumArtURI;
            presetItem.albumlist = tracks;
            // The queue name is the title followed by the current local time, so presets from the
            // same album get distinct names.
            presetItem.queueName = currentItem.title + PresetModeItem.getLocalFormatTime();
            presetItem.sourceType = "Tidal";
            presetItem.isRadio = false;
            // Reads the username directly from the account's user info, so a logged-in user is
            // required here.
            presetItem.loginUserName = TidalAccountManager.getInstance().getUserInfo().username;

            showPresetDialog(presetItem);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // Calls showDefaultProgDialog when the progress-dialog config is on, then leaves
                // this page.
                if (AppConfig.useProgDialog) showDefaultProgDialog();
                FragmentSwitcher.popBackStack(FragTabGenresTracksDetail.this.getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);

                // This page is hidden rather than removed, so it stays in place under the search
                // page.
                FragmentSwitcher.hideFragment(FragTabGenresTracksDetail.this.getActivity(), FragTabGenresTracksDetail.this);
            } else if (v == playButton) {
                togglePlayback();
            } else if (v == presetButton) {
                addPresetItem(v);
            } else if (v == heartButton) {
                // The current favorite state decides the request; the icon changes only after the
                // server answers.
                if (isFavorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
            } else if (v == moreAlbumsView) {
                FragTabOtherAlbumsMoreInfo frag = new FragTabOtherAlbumsMoreInfo();
                // The more-albums page receives the same list shown in the grid, already without
                // the current album.
                frag.setData(otherAlbums, sourceName);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            }
        }
    };

    /**
     * Shows a loading indicator, schedules a forced dismissal after 15 seconds in case no answer
     * comes, then sends the add request whose result goes to addCallback.
     */
    private void addFavorite() {
        if (AppConfig.useProgDialog) {
            dialogProgItem.cxt = FragTabGenresTracksDetail.this.getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);
        String userId = TidalAccountManager.getInstance().getUserInfo().userId;
        String accesstoken = TidalAccountManager.getInstance().getUserInfo().sessionId;

        String strID = "", type = "", eventKey = "";

        // "albums" adds by song_id under the key albumId; any other source is treated as a
        // playlist, so currentItem must then be a TiDalPlaylistsTracksItem or the cast fails.
        if (sourceName.equals("albums")) {
            strID = "" + currentItem.song_id;
            type = "albums";
            eventKey = "albumId";
        } else {
            strID = ((TiDalPlaylistsTracksItem) currentItem).uuid;
            type = "playlists";
            eventKey = "uuid";
        }

        SearchApi.addFavorite(userId, type, eventKey, strID, accesstoken, addCallback);
    }

    /**
     * Same flow as addFavorite with a deleting message and deleteCallback; no event key is sent
     * for a delete.
     */
    private void removeFavorite() {
        if (AppConfig.useProgDialog) {
            dialogProgItem.cxt = FragTabGenresTracksDetail.this.getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), true, SkinStrings.getString("tidal_Deleting____"));
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);
        String userId = TidalAccountManager.getInstance().getUserInfo().userId;
        String accesstoken = TidalAccountManager.getInstance().getUserInfo().sessionId;

        String strID = "", type = "";

        // Albums are deleted by album_id, falling back to song_id when album_id is 0; for example
        // album_id 0 and song_id 123 send "123".
        if (sourceName.equals("albums")) {
            strID = "" + currentItem.album_id;
            if (currentItem.album_id == 0)
                strID = "" + currentItem.song_id;
            type = "albums";
        } else {
            strID = ((TiDalPlaylistsTracksItem) currentItem).uuid;
            type = "playlists";
        }

        SearchApi.deleteFavorite(userId, type, strID, accesstoken, deleteCallback);
    }

    /**
     * Starts playback of the adapter's tracks from position. Outside alarm mode, tapping the track
     * the device already plays only shows the center menu. Otherwise it builds the play source and
     * either opens alarm selection or sends it to PlaybackService.
     */
    private void playTrack(int position) {
        List<TiDalTracksBaseItem> lists = trackAdapter.getTracks();

        if (null != lists && lists.size() > 0) {
            // position indexes the adapter list, and the device's current title, album and artist
            // must all match that track for playback to be skipped.
            if (!alarmMode && isPlayingAlbum(lists.get(position))) {
                showLoading(false);
                return;
            }

            int itemCount = lists.size();
            List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();

            for (int index = 0; index < itemCount; ++index) {
                TiDalTracksBaseItem item = lists.get(index);
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(item);
                if (null != albumInfo) tracks.add(albumInfo);
            }

            String strUUID;

            if (currentItem instanceof TiDalPlaylistsTracksItem) {
                strUUID = ((TiDalPlaylistsTracksItem) currentItem).uuid;
            } else {
                strUUID = "" + currentItem.song_id;
            }

            // The play URL uses the same ID choice as loadTracks (playlist uuid, else song_id) and
            // the shared page index.
            String searchUrl = TidalUrlBuilder.buildUrl(sourceName, strUUID, pageNumber, currentItem.track);

            SourceItemBase sourceItem = new SourceItemBase();
            sourceItem.Name = currentItem.title;
            sourceItem.Source = "Tidal";
            sourceItem.SearchUrl = searchUrl;
            sourceItem.isRadio = false;

            if (alarmMode) {
                // Alarm entries name the track and the collection, for example track "Intro" in
                // album "Live" gives "Intro - Live".
                sourceItem.Name = tracks.get(position).title + " - " + currentItem.title;
                openAlarmMusicSelect(sourceItem, tracks, position);
            } else {
                TiDalGetUserInfoItem userInfo = TidalAccountManager.getInstance().getUserInfo();

                // Only user info whose msg is exactly "Auto_Define" marks the source as logged in
                // and passes the user ID; any other state, including no user info, sends isLogin
                // 0.
                if (userInfo == null || userInfo.msg == null || !userInfo.msg.equals("Auto_Define")) {
                    sourceItem.isLogin = 0;
                } else {
                    sourceItem.isLogin = 1;
                    sourceItem.userID = userInfo.userId;
                }

                PlaybackService.play(sourceItem, tracks, position, new Object[] {});
                // Shows the loading indicator with a 3-second auto dismissal once playback is
                // requested.
                showLoading(true);
            }
        }
    }

    /**
     * Opens a nested detail page for the tapped other album as an "albums" source; song_id is
     * copied into album_id on the list's own item because the album paths read album_id.
     */
    private void openAlbumDetail(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = otherAlbums.get(position);
        item.album_id = item.song_id;
        frag.setItem(item, "albums");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
    }

    /**
     * Toggles playback of this page's tracks. Alarm mode always picks the first track; without a
     * current device nothing happens.
     */
    private void togglePlayback() {
        if (alarmMode) {
            playTrack(0);
            return;
        }

        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (null == currentDevice) return;

        DeviceInfoExt info = currentDevice.devInfoExt;

        // When this album is already playing the status cycles STOPPED to PLAYING, PLAYING to
        // PAUSED_PLAYBACK, PAUSED_PLAYBACK to PLAYING; any other status is written back unchanged
        // and no command is sent.
        if (isCurrentAlbumPlaying()) {
            String playStatus = info.getDlnaPlayStatus();

            if (playStatus.equals("STOPPED")) {
                playStatus = "PLAYING";
                WAApplication.instance.getCurrentService().play();
            } else if (playStatus.equals("PLAYING")) {
                playStatus = "PAUSED_PLAYBACK";
                WAApplication.instance.getCurrentService().pause();
            } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                playStatus = "PLAYING";
                WAApplication.instance.getCurrentService().play();
            }

            // The new status is stored locally so the button and later checks reflect it before
            // the device reports back.
            info.setDlnaPlayStatusByLocal(playStatus);
            updatePlayButton(playStatus);
        } else {
            // Otherwise playback of this album starts from its first track.
            playTrack(0);
        }
    }

    /**
     * True when any adapter track matches the device's current title, album and artist exactly;
     * false with no device.
     */
    private boolean isCurrentAlbumPlaying() {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (null == currentDevice) return false;

        DeviceInfoExt info = currentDevice.devInfoExt;
        List<TiDalTracksBaseItem> lists = trackAdapter.getTracks();
        boolean ret = false;

        for (int index = 0; index < lists.size(); ++index) {
            // Compiles only because TiDalTracksBaseItem is an AlbumInfo, so each track is compared
            // as one.
            AlbumInfo albumInfo = lists.get(index);

            if (info.albumInfo.title.equals(albumInfo.title)
                    && info.albumInfo.album.equals(albumInfo.album)
                    && info.albumInfo.artist.equals(albumInfo.artist)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Posts the icon change to the handler; PLAYING selects the play drawable, STOPPED and
     * PAUSED_PLAYBACK the pause drawable, and any other status leaves the icon alone. Alarm mode
     * never touches the button.
     */
    private void updatePlayButton(final String playStatus) {
        if (alarmMode) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playStatus.equals("STOPPED")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                } else if (playStatus.equals("PLAYING")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }
            }
        });
    }

    /**
     * With tracks loaded and a current device, shows the device status when this album is playing
     * and "STOPPED" otherwise, then redraws the track rows. Without a current device it returns
     * before redrawing.
     */
    public void refreshPlayState() {
        if (null == trackAdapter) return;
        List<TiDalTracksBaseItem> lists = trackAdapter.getTracks();

        if (lists.size() > 0) {
            DeviceItem currentDevice = WAApplication.instance.currentDevice;
            if (null == currentDevice) return;

            DeviceInfoExt info = currentDevice.devInfoExt;

            if (isCurrentAlbumPlaying()) {
                updatePlayButton(info.getDlnaPlayStatus());
            } else {
                updatePlayButton("STOPPED");
            }
        }

        trackAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新内容显示模式
     */
    private void refreshContentVisibility() {
        final boolean existsAlbums = !(null == otherAlbums || otherAlbums.size() == 0);
        final boolean existsTracks = !(null == trackItems || trackItems.size() == 0);

        // With neither list filled only the loading indicator is dismissed; the views keep their
        // earlier state, which on first load means no albums section.
        if (!existsAlbums && !existsTracks) {
            if (AppConfig.useProgDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        if (null == handler) return;

        // Visibility and adapter changes are posted so they run on the handler's thread;
        // refreshPlayState then syncs the play button with the new tracks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!existsAlbums) {
                    albumsContainer.setVisibility(View.GONE);
                } else {
                    albumsContainer.setVisibility(View.VISIBLE);
                    albumAdapter.setData(otherAlbums);
                    albumAdapter.notifyDataSetChanged();
                }

                if (!existsTracks) {
                    tracksListView.setVisibility(View.GONE);
                } else {
                    tracksListView.setVisibility(View.VISIBLE);
                    trackAdapter.setTracks(trackItems);
                    trackAdapter.notifyDataSetChanged();
                    refreshPlayState();
                }
            }
        });
    }

    /**
     * Requests the user's favorites in the category matching sourceName so refreshCallback can
     * mark the heart: playlists up to 20, albums and artists up to 100. Any other source sends no
     * request, so the heart keeps its default look.
     */
    private void loadUserLists() {
        if (null == handler) return;
        if (null == userInfo) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sourceName.equals("playlists")) {
                    SearchApi.getFavorites(userInfo.userId, "playlists",
                            userInfo.sessionId, "320x214", 0, 20,
                            refreshCallback);
                } else if (sourceName.equals("albums")) {
                    SearchApi.getFavorites(userInfo.userId, "albums",
                            userInfo.sessionId, "160x160", 0, 100,
                            refreshCallback);
                } else if (sourceName.equals("artists")) {
                    SearchApi.getFavorites(userInfo.userId, "artists",
                            userInfo.sessionId, "320x214", 0, 100,
                            refreshCallback);
                }
            }
        });
    }

    /**
     * Returns whether the current item is in the given favorites list, keeping the list in
     * existingItems. A null list, an empty one or an unknown source gives false.
     */
    private boolean checkFavorite(List<TiDalTracksBaseItem> items) {
        existingItems = items;
        if (null == existingItems) return false;

        int itemCount = existingItems.size();
        boolean exists = false;

        for (int index = 0; index < itemCount; ++index) {
            TiDalTracksBaseItem item = existingItems.get(index);

            if (sourceName.equals("playlists")) {
                // Playlists compare by uuid, so both the current item and each favorite must be
                // TiDalPlaylistsTracksItem.
                if (((TiDalPlaylistsTracksItem) currentItem).uuid
                        .equals(((TiDalPlaylistsTracksItem) item).uuid)) {
                    exists = true;
                    break;
                }
            } else if (sourceName.equals("albums")) {
                // Albums compare by album_id after copying song_id into it on the current item,
                // matching how favorites and other albums are keyed.
                currentItem.album_id = currentItem.song_id;
                if (currentItem.album_id == item.album_id) {
                    exists = true;
                    break;
                }
            } else if (sourceName.equals("artists")) {
                if (currentItem.Singer_ID == item.Singer_ID) {
                    exists = true;
                    break;
                }
            }
        }

        return exists;
    }

    /**
     * Posts the heart drawable for the current isFavorite value: selected when true, default when
     * false.
     */
    private void updateHeartButton() {
        if (null == handler) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFavorite) {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                } else {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                }
            }
        });
    }

    /**
     * Created here if still missing, since the favorite and playback methods fill in this dialog
     * item later without checking it.
     */
    private void loadTracks() {
        if (null == dialogProgItem) dialogProgItem = new CusDialogProgItem();

        if (AppConfig.useProgDialog) {
            dialogProgItem.cxt = FragTabGenresTracksDetail.this.getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
        }

        // Forced dismissal after 20 seconds in case the loads never finish.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
            }
        }, 20000);

        setEmptyVisible(rootView, false);
        if (null == currentItem) return;
        String strUUID = "";

        if (currentItem instanceof TiDalPlaylistsTracksItem) {
            strUUID = ((TiDalPlaylistsTracksItem) currentItem).uuid;
        } else {
            strUUID = "" + currentItem.song_id;
        }

        // Asks for the tracks of this item with 320x320 covers, keyed by playlist uuid or
        // otherwise song_id; the answer goes to loadTracksCallback.
        SearchApi.loadTracks(sourceName, "320x320", strUUID, pageNumber,
                currentItem.track, loadTracksCallback);
    }

    /**
     * True only when a device is current and its title, album and artist all equal the item's.
     */
    private boolean isPlayingAlbum(TiDalTracksBaseItem item) {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (null == currentDevice) return false;

        DeviceInfoExt info = currentDevice.devInfoExt;

        return info.albumInfo.title.equals(item.title)
                && info.albumInfo.album.equals(item.album)
                && info.albumInfo.artist.equals(item.artist);
    }

    /**
     * Always shows the center menu, which requires the host activity to be a
     * MusicContentPagersActivity; with isPlay true it also shows a loading indicator that closes
     * itself after 3 seconds.
     */
    private void showLoading(boolean isPlay) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);

        if (isPlay) {
            if (AppConfig.useProgDialog) {
                dialogProgItem.cxt = FragTabGenresTracksDetail.this.getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), true, SkinStrings.getString("tidal_Loading____"));
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Answers a delete request; success flips isFavorite, shows the unselected heart, dismisses
     * the indicator, shows a toast and flags the Tidal main page to refresh.
     */
    private SearchApi.TidalActionCallback deleteCallback = new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String content) {
            if (null == handler) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(FragTabGenresTracksDetail.this.getActivity(), true,
                            SkinStrings.getString("tidal_Delete_success"));

                    FragTiDalMain.setRefreshModes();
                }
            });
        }

        // Failure keeps isFavorite and the icon unchanged, dismissing the indicator and showing
        // the failure toast.
        @Override
        public void onFailure(Throwable e) {
            if (null == handler) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(FragTabGenresTracksDetail.this.getActivity(), true,
                            SkinStrings.getString("tidal_Delete_fail"));
                }
            });
        }
    };

    /**
     * Answers an add request; success flips isFavorite, shows the selected heart and also flags
     * the Tidal main page to refresh.
     */
    private SearchApi.TidalActionCallback addCallback = new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String content) {
            if (null == handler) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                    }
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    WAApplication.instance.showToast(FragTabGenresTracksDetail.this.getActivity(), true,
                            SkinStrings.getString("tidal_Added_successfully"));
                    FragTiDalMain.setRefreshModes();
                }
            });

        }

        // Failure leaves isFavorite unchanged and only reports the error.
        @Override
        public void onFailure(Throwable e) {
            if (null == handler) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useProgDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                    }

                    WAApplication.instance.showToast(FragTabGenresTracksDetail.this.getActivity(), true,
                            SkinStrings.getString("tidal_Added_failed"));
                }
            });
        }
    };

    /**
     * Favorites answer: the membership check runs on the handler's thread before the heart is
     * redrawn. Failure redraws the heart from the current isFavorite, which is false unless a
     * toggle has succeeded.
     */
    SearchApi.TidalTracksCallback refreshCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String url, int page, final List<TiDalTracksBaseItem> items) {
            if (null == handler) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isFavorite = checkFavorite(items);
                    updateHeartButton();
                }
            });
        }

        @Override
        public void onFailure(Throwable e) {
            updateHeartButton();
        }
    };

    /**
     * Tracks answer; the counter is raised before anything else so this load always counts, even
     * when the result is not used.
     */
    SearchApi.TidalTracksCallback loadTracksCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String url, int page, List<TiDalTracksBaseItem> items) {
            completedLoads++;

            if (null == handler) return;

            // Stores the list; it reaches the views only through refreshContentVisibility once
            // both loads have answered.
            trackItems = items;

            if (completedLoads >= expectedLoads) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
                refreshContentVisibility();
            }
        }

        // On failure trackItems stays as it was, so with no earlier result the track list counts
        // as empty when the page is refreshed.
        @Override
        public void onFailure(Throwable e) {
            completedLoads++;

            if (null == handler) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The completion check runs inside the posted Runnable, after the counter was
                    // raised on the calling thread.
                    if (trackAdapter == null) return;

                    if (completedLoads >= expectedLoads) {
                        if (AppConfig.useProgDialog) {
                            showDefaultProgDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                        }
                        refreshContentVisibility();
                    }
                }
            });
        }
    };

    /**
     * Other-albums answer; it strips the album shown on this page from the artist's list before
     * storing it as otherAlbums.
     */
    SearchApi.TidalTracksCallback otherAlbumsCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String url, int page, List<TiDalTracksBaseItem> items) {
            completedLoads++;

            if (null == handler) return;

            if (null != items) {
                int itemCount = items.size();

                // Copies song_id into album_id item by item and removes the first one equal to the
                // current album_id; the loop stops at once because removal shifts the indexes.
                // Example: ids 10, 20, 30 with current 20 leave 10 and 30.
                for (int index = 0; index < itemCount; ++index) {
                    TiDalTracksBaseItem item = items.get(index);
                    item.album_id = item.song_id;
                    if (item.album_id == currentItem.album_id) {
                        items.remove(item);
                        break;
                    }
                }
            }

            otherAlbums = items;

            if (completedLoads >= expectedLoads) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
                refreshContentVisibility();
            }
        }

        // Failure leaves otherAlbums as it was, so the albums section stays hidden unless an
        // earlier answer filled it.
        @Override
        public void onFailure(Throwable e) {
            completedLoads++;

            if (null == handler) {
                if (AppConfig.useProgDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                }
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trackAdapter == null) return;

                    if (completedLoads >= expectedLoads) {
                        if (AppConfig.useProgDialog) {
                            showDefaultProgDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(FragTabGenresTracksDetail.this.getActivity(), false, null);
                        }
                        refreshContentVisibility();
                    }
                }
            });
        }
    };

    /**
     * The base class handles the message first; on a fragment-hide menu message the stored lists
     * are pushed into the views again.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;

            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                refreshContentVisibility();
            }
        }
    }
}
