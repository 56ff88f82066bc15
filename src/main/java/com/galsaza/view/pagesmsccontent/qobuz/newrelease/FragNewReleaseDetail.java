/*
 * Shows the detail page for one new-release album. The page has a header built from the release
 * item, the album's track list, and a grid of other albums from the same genre. After the page's
 * switch animation ends, it shows a loading dialog and starts two requests at once: album detail,
 * which supplies the track list and album info, and genre albums. Two flags let whichever callback
 * finishes last close that dialog. Play, shuffle and track taps build a Qobuz queue from the
 * release and pass it to the playback service. The more buttons first fetch the user's favorites,
 * then open an options dialog whose entries are dispatched by option type.
 */
package com.galsaza.view.pagesmsccontent.qobuz.newrelease;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.QobuzAlbumsAdapter;
import com.galsaza.adapter.qobuz.QobuzTracksAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailAlbumInfoItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.TimeUtils;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzDescription;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.albums.FragSimilarAlbumsDetail;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;

import config.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Random;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Fills in and reads state inherited from FragQobuzBase, such as rootView, dialogItem,
 * songOptionItems, optionsDialog, queueItem and showOptions. Callbacks post UI work through
 * handler18.
 */
public class FragNewReleaseDetail extends FragQobuzBase {

    /**
     * Created in initViews. bindListeners attaches its row and more listeners, so initViews must
     * run first.
     */
    private QobuzTracksAdapter trackAdapter;

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that constructs the
     * fragment. It carries posted Runnables from network callbacks and, through handleMessage, the
     * shuffle button art. Posted Runnables never reach handleMessage; the only Message sent comes
     * from the play-mode tap and carries a "play mode" string.
     */
    private  Handler handler18 = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            String state = msg.getData().getString("play mode");

            // "mode shuffle" selects the highlighted background; any other value, such as "mode
            // list", selects the default one.
            if(state.equals("mode shuffle")) {
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_highlighted);
            } else {
                playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_default);
            }
        }
    };

    /**
     * Set in onCreate and read by initViews for the grid spacing, so it is ready before the view
     * is built.
     */
    private Resources resources15 = null;

    private ExpendListView trackList = null;
    private ExpendGridView similarGrid = null;
    private View similarLayout = null;
    private TextView titleText = null;
    private Button backButton = null;
    private Button moreButton = null;

    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    private ImageView headBg = null;
    private ImageView coverIcon = null;
    private Button playButton = null;
    private Button playModeButton = null;
    private Button presetButton = null;
    private TextView artistName = null;
    private TextView discCount = null;
    private TextView tracksCount = null;
    private TextView durationText = null;
    private TextView similarTitle = null;
    private TextView similarMore = null;

    private QobuzAlbumsAdapter albumAdapter = null;

    /**
     * Starts empty and is replaced wholesale by the album-detail response. Until then play,
     * shuffle, preset and the album more button all return early.
     */
    private List<QobuzBaseItem> tracks = new ArrayList<>();
    /**
     * Genre albums shown in the grid, after the current release is taken out. Grid clicks index
     * into this list by position.
     */
    private List<QobuzBaseItem> similarAlbums = new ArrayList<>();
    /**
     * initViews reads this for the title and header, and the loaders read it for request ids. When
     * it is null the header stays blank and no request is sent.
     */
    private QobuzNewReleasesItem releaseItem = null;
    /**
     * Starts as an empty object so the option handlers have something to read before the detail
     * response arrives. The response's album info replaces it.
     */
    private NewReleaseDetailAlbumInfoItem albumInfo = new NewReleaseDetailAlbumInfoItem();

    /**
     * Flipped by each play-mode tap. True sends loop mode 2 and starts at a random track; false
     * sends loop mode 0 and starts at the first track.
     */
    private boolean shuffle = false;

    /**
     * Position of the track whose more button was tapped. The favorites lookup, add/remove
     * favorites, the playlist intent and the options dialog all read the track at this index.
     */
    private int selectedIndex = 0;

    /**
     * Call before the fragment's view is created, because initViews and bindAlbumHeader read the
     * item right away.
     */
    public void setReleaseItem(QobuzNewReleasesItem item) {
        releaseItem = item;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate so the dimension lookups in initViews can use it.
        resources15 = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only while rootView is null, so a later onCreateView call reuses
        // the same views, adapters and listeners. The call order matters: bindListeners and
        // hidePresetButton use views and the track adapter that initViews creates.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_newrelease_detail, null);
            initViews();
            bindListeners();
            hidePresetButton();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    protected void onSwitchAnimationEnd() {
        super.onSwitchAnimationEnd();
        // showLoading closes this indicator on its own after 5000 ms, even if neither request
        // calls back.
        showLoading(SkinStrings.getStringValue("qobuz_Loading____"), true, 5000L);

        // Both requests start together 100 ms after the animation ends. Each callback closes the
        // dialog only once both completion flags are set.
        handler18.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAlbumInfo();
                loadTrackList();
            }
        }, 100L);
    }

    /**
     * Shows or hides either the custom progress dialog or the application's loading dialog, chosen
     * by AppConfig.useAutoDefineDialog. The title is used only by the application dialog. When
     * showing, it also schedules a hide after timeout milliseconds.
     */
    protected void showLoading(String title, boolean show, long timeout) {

        if(show == true) {
            if(AppConfig.useAutoDefineDialog) {
                dialogItem.cxt = getActivity();
                dialogItem.message = SkinStrings.getStringValue("");
                dialogItem.visible = true;
                dialogItem.bNavigationBackClick = true;
                dialogItem.bAutoDefineDialog = true;
                updateProgressDialog(dialogItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);
            }

            // Runs on handler18 whether or not the requests have already finished.
            handler18.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(AppConfig.useAutoDefineDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            }, timeout);
        } else {
            if(AppConfig.useAutoDefineDialog) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    }


    /**
     * Number of genre albums asked for in the single similar-albums request, starting at offset 0.
     */
    private final int pageLimit = 500;

    /**
     * Completion flags for the two parallel requests. Each is cleared when its request starts and
     * set by its callback on success or failure. For example, if the genre list returns first,
     * similarLoaded becomes true but the dialog stays open until the album-detail callback sets
     * albumInfoLoaded.
     */
    boolean albumInfoLoaded = false;
    boolean similarLoaded = false;

    /**
     * One listener shared by all header buttons and the similar "more" label. onButtonClick tells
     * them apart by comparing view references.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onButtonClick(view);
        }
    };

    @Override
    public void initViews() {
        headBg = (ImageView)rootView.findViewById(R.id.vhead_bg);
        coverIcon = (ImageView)rootView.findViewById(R.id.vicon);
        playButton = (Button)rootView.findViewById(R.id.vplay);
        playModeButton = (Button)rootView.findViewById(R.id.vplaymode);
        presetButton = (Button)rootView.findViewById(R.id.vpreset);
        artistName = (TextView)rootView.findViewById(R.id.vtxt1);
        discCount = (TextView)rootView.findViewById(R.id.vtxt2);
        tracksCount = (TextView) rootView.findViewById(R.id.vtxt3);
        durationText = (TextView)rootView.findViewById(R.id.vtxt4);
        titleText = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView)rootView.findViewById(R.id.emtpy_textview);
        trackList = (ExpendListView)rootView.findViewById(R.id.vlist);
        similarTitle = (TextView)rootView.findViewById(R.id.vgroup1);
        similarMore = (TextView)rootView.findViewById(R.id.vgroupmore);

        similarLayout = rootView.findViewById(R.id.vgridlayout);
        similarGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid);
        // Two columns, with width_20 used for both gaps and for the left and right padding.
        similarGrid.setNumColumns(2);
        similarGrid.setHorizontalSpacing((int)resources15.getDimension(R.dimen.width_20));
        similarGrid.setVerticalSpacing((int)resources15.getDimension(R.dimen.width_20));
        similarGrid.setPadding((int)resources15.getDimension(R.dimen.width_20), 0, (int)resources15.getDimension(R.dimen.width_20), 0);

        trackList.setFocusable(false);
        similarGrid.setFocusable(false);

        similarTitle.setText(SkinStrings.getStringValue("qobuz_Similar_Albums"));

        if(releaseItem != null) {
            // The title is shown upper-cased, and a null title becomes an empty string.
            titleText.setText(releaseItem.title == null ? "" : releaseItem.title.toUpperCase());
        }

        titleText.setEllipsize(TextUtils.TruncateAt.END);

        initPageView(rootView);

        // The top more button opens the album-level options.
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        trackAdapter = new QobuzTracksAdapter(getActivity());
        trackList.setAdapter(trackAdapter);

        albumAdapter = new QobuzAlbumsAdapter(getActivity(), this);
        similarGrid.setAdapter(albumAdapter);

        // The empty view starts hidden.
        showEmptyView(false);
        // The header is filled from the release item straight away, without waiting for the
        // network.
        bindAlbumHeader();

    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        similarMore.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        playModeButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);

        //  点播逻辑
        trackAdapter.setOnItemClickListener(new QobuzTracksAdapter.OnItemClickListener() {
            // Tapping a track row plays the whole album queue starting at that row.
            @Override
            public void onItemClick(int position) {
                playTrack(position);
            }
        });

        trackAdapter.setOnMoreClickListener(new QobuzTracksAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                // The index is stored before the favorites lookup starts, because that callback
                // and the option handlers read selectedIndex.
                selectedIndex = position;
                showLogoutDialog();
            }
        });

        similarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens a fresh detail page for the tapped similar album and pushes it onto the
                // fragment stack. setReleaseItem comes before switchFragment so the new page's
                // views find the item.
                FragNewReleaseDetail frag = new FragNewReleaseDetail();
                QobuzNewReleasesItem item = (QobuzNewReleasesItem) similarAlbums.get(position);
                frag.setReleaseItem(item);
                switchFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });


    }


    private void onButtonClick(View v) {
        // Album options open only after the track list has loaded.
        if(v == moreButton) {

            if(tracks == null || tracks.size() <= 0) {
                return;
            }

            loadAlbums();

        } else if(v == backButton) {

            // Closes the custom dialog before leaving, so it does not stay over the previous page.
            if (AppConfig.useAutoDefineDialog) {
                hideProgressDialog();
            }

            FragmentSwitcher.popBackStack(getActivity());
        } else if(v == playButton) {
            // Plays the album from its first track.
            playTrack(0);
        } else if(v == playModeButton) {
            // Ignored until tracks exist, because the random index below needs a size above zero.
            int size = tracks == null ? 0 : tracks.size();
            if(size <= 0) {
                return;
            }

            // Each tap flips the mode. For example, the first tap sets shuffle on, loop mode 2 and
            // a random start; the next sets list mode, loop mode 0 and start 0.
            shuffle = !shuffle;

            int mode = 0;
            int index = 0;
            String state = "";
            if(shuffle) {
                mode = 2;
                state ="mode shuffle";
                // nextInt(size) returns 0 to size-1. With 12 tracks the start index is 0 to 11.
                index = new Random().nextInt(size);
            } else {
                mode = 0;
                index = 0;
                state = "mode list";
            }
            // The loop mode is sent to the current service first, then playback starts at the
            // chosen index.
            WAApplication.instance.getCurrentService().setLoopMode(mode);

            playTrack(index);

            // The button art changes through handler18's handleMessage, which reads the "play
            // mode" string.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("play mode",state);
            msg.setData(bundle);
            handler18.sendMessage(msg);
        } else if (v == presetButton)
        {
            // The preset button builds a preset from this album's tracks.
            updateRefreshMode();
        }else if(v == similarMore) {
            // Passes the release, the current section heading and the full similar list to the
            // list page.
            FragSimilarAlbumsDetail frag = new FragSimilarAlbumsDetail();
            frag.setRelease(releaseItem, similarTitle.getText().toString());
            frag.setItems(similarAlbums);
            switchFragment(getActivity(), R.id.vfrag, frag, true);
        }
    }

    //更新歌单
    private  void  updateRefreshMode(){
        // Returns when no tracks are loaded. Only NewReleaseDetailTracks entries are converted;
        // each gets the album title from the release, plus album id, artwork, artist and artist id
        // from albumInfo.
        if(tracks == null || tracks.size() <= 0) {
            return;
        }
        List<AlbumInfo> songList= new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            QobuzBaseItem trackBase = tracks.get(i);
            AlbumInfo  song = new AlbumInfo();

            if(trackBase instanceof NewReleaseDetailTracks) {
                song = ((NewReleaseDetailTracks) tracks.get(i)).convertAlbums(tracks.get(i));

                song.album = releaseItem.title == null ? "" : releaseItem.title;
                song.album_id = Long.parseLong(albumInfo == null ? "" : albumInfo.qobuz_id);
                song.albumArtURI = albumInfo == null ? "" : albumInfo.image_large;
                song.artist = albumInfo == null ? "" : albumInfo.artist_name;
                song.creator = albumInfo == null ? "" : albumInfo.artist_name;
                song.Singer_ID = Long.parseLong(albumInfo == null ? "" : albumInfo.artist_id);

                songList.add(song);
            }
        }

        // The preset carries the converted songs and the same album/get search URL that playTrack
        // builds. Search id, page and page count are zero, and no metadata is attached.
        PresetModeItem item = new PresetModeItem();

        item.activity = getActivity();
        item.parent = rootView;
        item.search_id = 0L;
        item.Url = "";

        item.search_page = 0;
        item.page_count = 0;

        item.albumlist = songList;
        item.sourceType = "Qobuz";
        item.Metadata = null;
        item.isRadio = false;

        item.title = releaseItem.title;
        item.strImgUrl = releaseItem.image_large;
        item.queueName = releaseItem.title;
        // The three %s receive the release id, the app id and the user auth token, in that order.
        item.searchUrl = String.format(QobuzConfig.BASE_URL + "album/get?album_id=%s&app_id=%s&offset=0&limit=500&user_auth_token=%s"
                , releaseItem.id
                , QobuzConfig.APP_ID
                , QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);

        showPresetDialog(item);

    }
    private void playTrack(int position) {
        if(tracks == null || tracks.size() <= 0) {
            return;
        }

        // A track marked not displayable is refused with a toast that names it, before any queue
        // is built.
        QobuzBaseItem base = tracks.get(position);

        if(base instanceof NewReleaseDetailTracks) {
            boolean displayable = ((NewReleaseDetailTracks) base).displayable;
            if (!displayable) {
                String format = SkinStrings.getStringValue("qobuz_Playing_____n_The_rights_holders_have_not_made_the_streaming_of_this_track_possible_n_The_righ");
                String message = String.format(format,((NewReleaseDetailTracks) base).title);
                WAApplication.instance.showToast(getActivity(),true,message);
                return;
            }
        }

        // Queue header: source "Qobuz", quality as the decimal string of the stored streaming
        // quality, and the release title as the name.
        SourceItemBase queue = new SourceItemBase();
        queue.Source = "Qobuz";
        queue.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();
        queue.Name = releaseItem.title;
        // The same album/get query as the preset. The token falls back to an empty string when no
        // user info is stored.
        queue.SearchUrl = String.format(QobuzConfig.BASE_URL + "album/get?album_id=%s&app_id=%s&offset=0&limit=500&user_auth_token=%s"
                , releaseItem.id
                , QobuzConfig.APP_ID
                , QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);

        // isLogin is 1 only when user info exists and its msg equals "Auto_Define"; it is 0
        // otherwise. userID is set only when user info exists.
        if(QobuzLocalStore.getInstance().getUserInfoForDevice() != null) {
            queue.userID = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
            if(QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null && QobuzLocalStore.getInstance().getUserInfoForDevice().msg.equals("Auto_Define")) {
                queue.isLogin = 1;
            } else {
                queue.isLogin = 0;
            }
        } else {
            queue.isLogin = 0;
        }
        queue.sourceVersion = "1.0";

        // One AlbumInfo per track, so the list length equals the track count and every caller's
        // position falls inside it.
        List<AlbumInfo> songList= new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            AlbumInfo  song = new AlbumInfo();

            songList.add(song);
        }

        // After the queue is handed over, onPlayStarted runs.
        PlaybackService.playQueue(queue, songList, position);
        onPlayStarted();
    }

    /**
     * True while the options apply to the selected track, false for the whole album. It is set
     * before the favorites request so the callback and the option handlers check the right list.
     */
    private boolean trackMode = true;
    /**
     * Result of the latest favorites lookup. It picks the label of option 3 and whether that
     * option adds or deletes; a failed lookup leaves it false.
     */
    private boolean inFavorites = false;

    /**
     * Track options: sets track mode, marks options as wanted, shows loading, then fetches
     * favorite tracks. The dialog itself opens from the loadCollection callback.
     */
    private void showLogoutDialog() {
        trackMode = true;
        showOptions = true;
        if(AppConfig.useAutoDefineDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getStringValue("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getStringValue("qobuz_Loading____"));
        }
        loadCollection("tracks");
    }

    /**
     * Album options: same sequence as the track version, but in album mode and fetching favorite
     * albums.
     */
    private void loadAlbums() {
        trackMode = false;
        showOptions = true;
        if(AppConfig.useAutoDefineDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getStringValue("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getStringValue("qobuz_Loading____"));
        }

        loadCollection("albums");
    }


    /**
     * Appends four entries to songOptionItems. refreshOptions clears the list first, so entries
     * don't pile up across openings.
     */
    private void buildTrackOptions() {
        // favorites
        SongOptionItem item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        // option_Type is what the selection handlers switch on: 3 favorites, 4 playlists, 5 play
        // next, 6 see artist, 7 description.
        item.option_Type = 3;
        if(inFavorites) {
            item.icon_ID = R.drawable.icon_option0;
            item.strTitle = SkinStrings.getStringValue("qobuz_Delete_from_Favorites");
        } else {
            item.icon_ID = R.drawable.icon_option1;
            item.strTitle = SkinStrings.getStringValue("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(item);


        // add to playlists
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 4;
        item.icon_ID = R.drawable.icon_option2;
        item.strTitle = SkinStrings.getStringValue("qobuz_Add_to_Playlists");
        songOptionItems.add(item);


        // play next
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 5;
        item.icon_ID = R.drawable.icon_option3;
        item.strTitle = SkinStrings.getStringValue("qobuz_Play_next");

        DeviceItem devItem = WAApplication.instance.currentDevice;
        // Play next is enabled only when a current device exists and its DLNA play-medium string
        // contains SONGLIST-NETWORK or SONGLIST-LOCAL. Otherwise it is shown disabled.
        if(devItem != null
                && (devItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")
                    || devItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
                item.bEnable = true;
        } else {
            item.bEnable = false;
        }

        songOptionItems.add(item);

        // see artist
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 6;
        item.icon_ID = R.drawable.icon_option4_an;
        item.strTitle = SkinStrings.getStringValue("qobuz_See_Artist");
        songOptionItems.add(item);
    }

    /**
     * Album options use the same favorites, playlists and artist entries, add a description entry,
     * and have no play next.
     */
    private void buildAlbumOptions() {
        // favorites
        SongOptionItem item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 3;
        if(inFavorites) {
            item.icon_ID = R.drawable.icon_option0;
            item.strTitle = SkinStrings.getStringValue("qobuz_Delete_from_Favorites");
        } else {
            item.icon_ID = R.drawable.icon_option1;
            item.strTitle = SkinStrings.getStringValue("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(item);


        // add to playlists
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 4;
        item.icon_ID = R.drawable.icon_option2;
        item.strTitle = SkinStrings.getStringValue("qobuz_Add_to_Playlists");
        songOptionItems.add(item);

        // see artist
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 6;
        item.icon_ID = R.drawable.icon_option4_an;
        item.strTitle = SkinStrings.getStringValue("qobuz_See_Artist");
        songOptionItems.add(item);

        // description
        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 7;
        item.icon_ID = R.drawable.intercome_intercomhome_006;
        item.strTitle = SkinStrings.getStringValue("qobuz_Description");
        songOptionItems.add(item);
    }

    /**
     * Returns without changes when isReady() is false. Otherwise it clears the current entries and
     * rebuilds them for the current mode.
     */
    public void refreshOptions() {
        if(isReady() == false) {
            return;
        }

        if(songOptionItems != null) {
            songOptionItems.clear();
        }

        if(trackMode) {
            buildTrackOptions();
        } else {
            buildAlbumOptions();
        }
    }

    @Override
    protected void showOptionsDialog(View v) {
        // In track mode every track is converted, so the dialog's list lines up with the track
        // list and selectedIndex picks the tapped one. Every entry is cast to
        // NewReleaseDetailTracks.
        List<AlbumInfo> albumList= new ArrayList<>();
        if(trackMode) {
            for (int i = 0; i < tracks.size(); i++) {
                QobuzBaseItem item = tracks.get(i);
                NewReleaseDetailTracks track = (NewReleaseDetailTracks) item;
                AlbumInfo info = track.convertAlbums(track);
                info.title = track.title;
                info.artist = releaseItem.artist_name;
                info.albumArtURI = releaseItem.image_large;
                // album_id and Singer_ID are set only when the ids are numeric; otherwise they
                // keep what convertAlbums produced.
                if (StringUtils.isNumeric(releaseItem.id)) {
                    info.album_id = Long.parseLong(releaseItem.id);
                }

                if (StringUtils.isNumeric(releaseItem.artist_id)){
                    info.Singer_ID = Long.parseLong(releaseItem.artist_id);
                }

                info.creator = releaseItem.artist_name;

                // The album title is added only to tracks with a non-empty id.
                if(tracks != null && !StringUtils.isEmpty(track.id)) {
                    info.album = releaseItem.title == null ? "" : releaseItem.title;
                }
                if(info != null) {
                    albumList.add(info);
                }
            }
            setOptionAlbums(albumList, selectedIndex);
        } else {
            // In album mode the dialog gets a single entry at index 0, holding the release title,
            // artist and artwork.
            AlbumInfo song = new  AlbumInfo();
            song.title = releaseItem.title;
            song.artist = releaseItem.artist_name;
            song.albumArtURI = releaseItem.image_large;
            albumList.add(song);
            setOptionAlbums(albumList,0);
        }
        // Options are rebuilt after the albums are set and before they go to the dialog, so they
        // reflect the current trackMode and inFavorites.
        refreshOptions();

        optionsDialog.setOptionItems(songOptionItems);
        optionsDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Both listeners clear showOptions, so favorites responses that arrive later do not reopen
        // the dialog.
        optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {

            @Override
            public void onDialogDismiss() {
                showOptions = false;
                optionsDialog.dismiss();
            }
        });
        optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {

            @Override
            public void onOptionClick(int selection, List<SongOptionItem> optionItems) {
                showOptions = false;

                if(trackMode) {
                    onTrackOptionSelected(selection);
                } else {
                    onAlbumOptionSelected(selection);
                }
                optionsDialog.dismiss();
            }
        });
    }

    private void onTrackOptionSelected(int selection) {
        // selection is a position in songOptionItems; the action is then chosen by that entry's
        // option_Type.
        SongOptionItem item = songOptionItems.get(selection);
        if(item.option_Type == 3) {
            if(inFavorites) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else if(item.option_Type == 4) {
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            intent.putExtra("TabQobuzMgtActivity_data_item", releaseItem);
            // The playlist screen receives the release and a one-element list holding the selected
            // track.
            intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable)Arrays.asList(tracks.get(selectedIndex)));
            startActivity(intent);
        } else if(item.option_Type == 5) {
            // Play next resets the shared queueItem, fills it as "CurrentQueue" with the album
            // search URL, no radio and the stored quality, then passes the option to addToQueue.
            queueItem.clear(queueItem);

            queueItem.Name = "CurrentQueue";
            queueItem.Source = "Qobuz";

            queueItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "album/get?album_id=%s&app_id=%s&offset=0&limit=500&user_auth_token=%s"
                    , releaseItem.id
                    , QobuzConfig.APP_ID
                    , QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);

            queueItem.isRadio = false;
            queueItem.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();
            addToQueue(item);
        } else if(item.option_Type == 6) {
            // See artist opens the artist page from the release item, both for a track and for the
            // album.
            FragQobuzSeeArtist frag = new FragQobuzSeeArtist();
            frag.setArtistItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, frag, true);
        }
    }

    private void onAlbumOptionSelected(int selection) {
        SongOptionItem item = songOptionItems.get(selection);
        if(item.option_Type == 3) {
            if(inFavorites) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else  if(item.option_Type == 4) {
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            intent.putExtra("TabQobuzMgtActivity_data_item", releaseItem);
            // Album mode sends the whole track list, cast to Serializable.
            intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable)tracks);
            ((MusicContentPagersActivity)getActivity()).startActivity(intent);
        } else if(item.option_Type == 6) {
            FragQobuzSeeArtist frag = new FragQobuzSeeArtist();
            frag.setArtistItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, frag, true);
        } else if(item.option_Type == 7) {
            // The description page gets both the detailed album info and the release item.
            FragQobuzDescription frag = new FragQobuzDescription();
            frag.setAlbumInfo(albumInfo);
            frag.setReleaseItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, frag, true);
        }
    }



    /**
     * Fetches the user's favorites of type "tracks" or "albums" and opens the options dialog in
     * either outcome. Success sets inFavorites by looking for the selected track or the album;
     * failure treats it as not a favorite.
     */
    private void loadCollection(String type) {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzAlbumsListener() {

            @Override
            public void onSuccess(final List<QobuzBaseItem> list) {

                // When showOptions has been cleared the response is dropped and no dialog opens.
                // Success checks this before posting, while failure checks inside the posted
                // Runnable.
                if(showOptions == false) {
                    return;
                }

                handler18.post(new Runnable() {

                    @Override
                    public void run() {
                        if(trackMode){
                            if(containsCurrentTrack(list)) {
                                inFavorites = true;
                            } else {
                                inFavorites = false;
                            }
                        } else {
                            if(containsCurrentAlbum(list)) {
                                inFavorites = true;
                            } else {
                                inFavorites = false;
                            }
                        }

                        if(AppConfig.useAutoDefineDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }

                        // The dialog opens on handler18 after the loading indicator is closed.
                        showOptionsDialog(rootView);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {
                handler18.post(new Runnable() {

                    @Override
                    public void run() {

                        if(showOptions == false) {
                            return;
                        }

                        inFavorites = false;

                        if(AppConfig.useAutoDefineDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }

                        showOptionsDialog(rootView);
                    }
                });
            }
        });
    }

    /**
     * Returns false when either list is empty. Otherwise it compares the id of the track at
     * selectedIndex with each SearchTracksItem id and skips other item types. For example,
     * selected id "42" matches only a SearchTracksItem whose id is "42".
     */
    private boolean containsCurrentTrack(List<QobuzBaseItem> list) {
        if(list == null || list.size() <= 0) {
            return false;
        }

        if(tracks == null || tracks.size() <= 0) {
            return false;
        }

        NewReleaseDetailTracks track = (NewReleaseDetailTracks) tracks.get(selectedIndex);

        for(int i=0; i<list.size(); i++) {
            QobuzBaseItem item = list.get(i);

            if(item instanceof  SearchTracksItem) {
                SearchTracksItem trackItem = (SearchTracksItem) item;
                if(track.id.equals(trackItem.id)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compares albumInfo.id with each SearchAlbumsItem id; other item types are skipped and an
     * empty list gives false.
     */
    private boolean containsCurrentAlbum(List<QobuzBaseItem> list) {
        if(list == null || list.size() <= 0) {
            return false;
        }

        if(albumInfo == null) {
            return false;
        }
        for(int i=0; i<list.size(); i++) {
            QobuzBaseItem item = list.get(i);

            if(item instanceof  SearchAlbumsItem) {
                SearchAlbumsItem albumItem = (SearchAlbumsItem) item;
                if(albumInfo.id.equals(albumItem.id)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Sends "track_ids" or "album_ids" with the chosen id. Success broadcasts Type_Delete_Albums
     * through MessageCenter for tracks as well as albums. Failure is ignored here.
     */
    private void removeFromFavorites() {
        String type = null;
        String selectId = null;

        if(trackMode) {
            NewReleaseDetailTracks track = (NewReleaseDetailTracks) tracks.get(selectedIndex);
            type = "track_ids";
            selectId = track.id;
        } else {
            type = "album_ids";
            selectId = albumInfo == null ? "" : albumInfo.id;
        }

        QobuzApi.deleteFavorite(type, selectId, new QobuzApi.QobuzAlbumsListener() {

            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
                FilterMessage filterMessage = new FilterMessage(MessageType.Type_Delete_Albums);
                MessageCenter.getInstance().sendMessage(filterMessage);

            }

            @Override
            public void onFailure(Throwable error, int code) {

            }
        });

    }

    public void addToFavorites() {
        String type = null;
        String selectId = null;
        // Final so the callback Runnables can build their toast text from it.
        final String title;
        if(trackMode) {
            NewReleaseDetailTracks track = (NewReleaseDetailTracks) tracks.get(selectedIndex);
            type = "track_ids";
            selectId = track.id;
            title = track.title;
        } else {
            type = "album_ids";
            selectId = albumInfo == null ? "" : albumInfo.id;
            title = albumInfo == null ? "" : albumInfo.title;
        }

        QobuzApi.addFavorite(type, selectId, new QobuzApi.QobuzAlbumsListener() {

            @Override
            public void onSuccess(List<QobuzBaseItem> list) {

                if (handler18 == null) return;

                // The broadcast and toast are posted to handler18 rather than run inside the API
                // callback.
                handler18.post(new Runnable() {

                    @Override
                    public void run() {

                        FilterMessage filterMessage = new FilterMessage(MessageType.Type_Add_Albums);
                        MessageCenter.getInstance().sendMessage(filterMessage);
                        // The toast is the item title, a space, and the lower-cased localized
                        // suffix.
                        String message =  title+" "+SkinStrings.getStringValue("qobuz_added_to_favorites").toLowerCase();
                        WAApplication.instance.showToast(getActivity(),true,message);

                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {

                if (handler18 == null) return;
                handler18.post(new Runnable() {

                    @Override
                    public void run() {

                        String message = title+" "+SkinStrings.getStringValue("qobuz_Added_failed").toLowerCase();
                        WAApplication.instance.showToast(getActivity(),true,message);

                    }
                });
            }
        });

    }

    /**
     * INVISIBLE hides the preset button but keeps its space in the layout.
     */
    public void hidePresetButton() {
        if (AppConfig.presetDisabled) {
            presetButton.setVisibility(View.INVISIBLE);
        }
    }

    private void bindAlbumHeader() {
        if(releaseItem == null) {
            return;
        }

        // For example, media_count 2 shows "2 " followed by the localized disc word; the track
        // count is built the same way.
        discCount.setText(releaseItem.media_count + " " + SkinStrings.getStringValue("qobuz_Disc"));
        artistName.setText(releaseItem.artist_name);
        tracksCount.setText(releaseItem.tracks_count + " " + SkinStrings.getStringValue("qobuz_Tracks"));

        String duration = TimeUtils.formatDuration(releaseItem.duration);
        durationText.setText(duration);

        // The cover loads as a bitmap with corner radius 15, a placeholder and error image, and
        // source disk caching.
        ImageLoadConfig configIcon = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setRadius(15)
                .build();
        GlideMgtUtil.loadStringRes(getContext(), coverIcon, releaseItem.image_large, configIcon, null);


        // The header background uses the same image, blurred and sized to menuDrawerWidth by the
        // width_150 dimension.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth, (int)getResources().getDimension(R.dimen.width_150));
        ImageLoadConfig configHeadBg = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setBlur(true)
                .setSize(size)
                .build();
        GlideMgtUtil.loadStringRes(getContext(), headBg, releaseItem.image_large, configHeadBg, null);
    }

    /**
     * Clears its flag, then requests the album detail. With no release item it returns while the
     * flag is still false, so only showLoading's timeout closes the dialog.
     */
    private void loadAlbumInfo() {
        albumInfoLoaded = false;
        if(releaseItem == null) {
            return;
        }
        QobuzApi.getAlbumDetail(releaseItem.id, albumInfoCallback);
    }

    /**
     * Clears similarLoaded, then requests up to pageLimit albums of the release's genre for the
     * grid. The track list itself comes from the album-detail request.
     */
    private void loadTrackList() {
        similarLoaded = false;
        if(releaseItem == null) {
            return;
        }
        QobuzApi.getAlbumsByGenre(releaseItem.genre_id, 0, pageLimit, similarCallback);
    }

    QobuzApi.QobuzAlbumsListener similarCallback = new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(final List<QobuzBaseItem> list) {
            // showSimilarAlbums posts its own UI work, so the flag is set here without waiting for
            // the grid update.
            showSimilarAlbums(list);

            similarLoaded = true;
            if(albumInfoLoaded && similarLoaded) {
                if(AppConfig.useAutoDefineDialog) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(Throwable error, int code) {
            similarLoaded = true;
            // On failure the grid is left unchanged; the flag is set and the dialog check is
            // posted to handler18.
            handler18.post(new Runnable() {

                @Override
                public void run() {
                    if (albumInfoLoaded && similarLoaded) {
                        if (AppConfig.useAutoDefineDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                    }
                }
            });

        }
    };

    QobuzApi.QobuzAlbumsListener albumInfoCallback = new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(final List<QobuzBaseItem> list) {

            // Treats the first item as a NewReleaseDetailItem and takes both album info and track
            // list from it. A null or empty list leaves the previous values.
            if(list != null && list.size() > 0) {
                if(list.get(0) != null) {
                    albumInfo = ((NewReleaseDetailItem) list.get(0)).mAlbumInfoItem;
                    tracks = ((NewReleaseDetailItem) list.get(0)).mTracksList;
                    refreshTrackList();
                }
            }

            albumInfoLoaded = true;
            if(albumInfoLoaded && similarLoaded) {
                if(AppConfig.useAutoDefineDialog) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }

        @Override
        public void onFailure(Throwable error, int code) {

            // Failure still marks the request done so the dialog can close; tracks and albumInfo
            // keep their earlier values.
            albumInfoLoaded = true;

            if(albumInfoLoaded && similarLoaded) {
                if(AppConfig.useAutoDefineDialog) {
                    hideProgressDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }
    };

    private void showSimilarAlbums(final List<QobuzBaseItem> list) {

        // Runs on handler18. A null or empty list hides the whole similar section.
        if (handler18 == null) return;

        handler18.post(new Runnable() {

            @Override
            public void run() {

                if(list == null || list.size() == 0) {
                    similarLayout.setVisibility(View.GONE);
                } else {

                    // leave the current release out of the similar albums
                    for (int i = 0; i < list.size(); i++) {
                        QobuzNewReleasesItem item = (QobuzNewReleasesItem) list.get(i);
                        // song_id is copied into album_id before comparing with the release's
                        // album_id. The loop breaks right after the first removal, so the shifted
                        // indexes are never read. The same list object, minus that item, becomes
                        // similarAlbums.
                        item.album_id=item.song_id;
                        if (item.album_id.equals(releaseItem.album_id)) {
                            list.remove(item);
                            break;
                        }
                    }
                    similarAlbums = list;
                    similarLayout.setVisibility(View.VISIBLE);

                    // Hands the adapter a display count of 4 along with the full list.
                    albumAdapter.setDisplayCount(4);
                    albumAdapter.setItems(similarAlbums);
                    albumAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    /**
     * The posted Runnable reads the tracks field when it runs, so the adapter gets whatever list
     * is set at that moment.
     */
    private void refreshTrackList() {
        if (handler18 == null) return;

        if(trackAdapter == null) return;

        handler18.post(new Runnable() {

            @Override
            public void run() {
                trackAdapter.setItems(tracks);
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * true shows the localized "no results" text; false hides the layout.
     */
    private void showEmptyView(boolean show) {

        if(show) {
            emptyLayout.setVisibility(View.VISIBLE);
            String emptyTextprex = SkinStrings.getStringValue("qobuz_No_Results");
            emptyText.setText(emptyTextprex);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Observer callback. The base class handles the message first; on a TYPE_FRAGMENT_HIDE menu
     * message the current tracks are pushed to the adapter again.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if(data instanceof MessageMenuObject)
        {
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE){
                refreshTrackList();
            }
        }

    }
}
