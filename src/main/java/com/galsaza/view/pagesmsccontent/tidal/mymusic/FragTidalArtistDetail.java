/*
 * Shows one artist from the Tidal catalogue as a page with a header image, a track list and three
 * album grids (albums, EPs and singles, appears-on), plus play or pause, preset and favourite
 * buttons. The caller passes the artist through setArtist before the view is built. onCreateView
 * then builds and themes the widgets once, and each onResume starts four section fetches and a
 * favourites lookup. All four fetches answer into one shared callback, which counts the answers
 * and redraws every section once the count reaches the target. Clicks either open child fragments
 * through FragmentSwitcher or build a play request for PlaybackService. Hide messages from the
 * menu observer refresh the play icon.
 */
package com.galsaza.view.pagesmsccontent.tidal.mymusic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.galsaza.adapter.tidal.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.obervable.MessageBus;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * Extends the shared Tidal base fragment, which supplies rootView, alarmMode, dialogProgItem and
 * the dialog and option-menu helpers used throughout. Implementing Observer lets update react to
 * menu messages after the base class has handled them.
 */
public class FragTidalArtistDetail extends FragTidalBase implements Observer
{
    private static int spareCount;
    // Number of section requests to wait for, and how many have answered so far
    private int totalRequests;
    private int completedRequests;
    
    private Button backButton        = null;
    private Button moreButton        = null;
    private TextView titleView       = null;

    private LinearLayout tracksContent              = null;
    private RelativeLayout tracksTitleLayout        = null;
    private TextView tracksGroupLabel               = null;
    private TextView tracksMoreView                 = null;
    private ExpendListView tracksListView           = null;

    private LinearLayout albumsContent              = null;
    private RelativeLayout albumsTitleLayout        = null;
    private TextView albumsGroupLabel               = null;
    private TextView albumsMoreView                 = null;
    private ExpendGridView albumsGridView           = null;

    private LinearLayout epsContent                 = null;
    private RelativeLayout epsTitleLayout           = null;
    private TextView epsGroupLabel                  = null;
    private TextView epsMoreView                    = null;
    private ExpendGridView epsGridView              = null;

    private LinearLayout appearsContent             = null;
    private RelativeLayout appearsTitleLayout       = null;
    private TextView appearsGroupLabel              = null;
    private TextView appearsMoreView                = null;
    private ExpendGridView appearsGridView          = null;

    private LinearLayout contentLayout              = null;
    private RelativeLayout emptyLayout              = null;
    private TextView emptyTextView                  = null;

    private View headerView                         = null;
    private ImageView headerImage                   = null;
    private Button heartButton                      = null;
    private Button presetButton                     = null;
    private Button playButton                       = null;

    /**
     * Section lists hold whatever loadCallback last delivered. Each stays null until its fetch
     * succeeds, and a reload does not clear it, so a failed refetch leaves the previous list in
     * place.
     */
    private List<TiDalTracksBaseItem> albumItems        = null;
    private List<TiDalTracksBaseItem> trackItems        = null;
    private List<TiDalTracksBaseItem> epsItems          = null;
    private List<TiDalTracksBaseItem> compilationItems  = null;

    /**
     * Each adapter is created once in initView and refilled by updateSections. The three grid
     * adapters carry the same section key that is used in the fetch requests and in the child
     * fragments.
     */
    private DiscoveryListAdapter trackAdapter   = null;
    private AlbumGridAdapter albumAdapter       = null;
    private AlbumGridAdapter epsAdapter         = null;
    private AlbumGridAdapter appearsAdapter     = null;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Network callbacks post their UI work through it, and the 15-second and 3-second dialog
     * dismissals are scheduled on it.
     */
    private Handler uiHandler   = new Handler();

    /**
     * Cached in initView. applyTheme reads every tinted drawable from it, so theming can only run
     * after initView, and onCreateView keeps that order.
     */
    private Resources resources = null;

    /**
     * Set only through setArtist. Its id goes into every fetch, URL and favourite call, and its
     * name is used for the title and the preset.
     */
    private TiDalMainBaseItem artistItem = null;
    /**
     * Given by the caller. The favourites lookup, the favourite comparison and the message-bus
     * post all run only when this equals "artists".
     */
    private String source = "";
    /**
     * Captured once in initView. The favourite add, remove and lookup calls read userId and
     * sessionId from it without a null check, so it must be present by then.
     */
    private TiDalGetUserInfoItem userInfo = null;
    /**
     * Holds the last favourites list that isArtistInFavorites scanned.
     */
    private List<TiDalTracksBaseItem> artistTracks = null;
    /**
     * The page's own record of the favourite state. It is flipped only in the add and remove
     * success callbacks and recomputed from each favourites lookup.
     */
    private boolean isFavorite = false;

    /**
     * Must be called before the view is created, because initView reads the artist for the title
     * and the header image. Calling it again before a later resume makes that resume load the new
     * artist.
     */
    public void setArtist(TiDalMainBaseItem artist, String source)
    {
        // A null artist is ignored, so the previous artist, source and counters stay as they were.
        if (artist == null)
        {
            return;
        }

        this.source = source;

        // The four section fetches in loadArtistData each answer once, by success or failure, so
        // this target must equal the number of fetch calls issued there. The answer counter is
        // also reset on each reload.
        totalRequests = 4;
        completedRequests = 0;

        this.artistItem = artist;
    }

    /**
     * Inflates and wires the page only the first time; later calls return the cached rootView
     * unchanged.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeping rootView means the widgets, adapters and listeners are built once per fragment
        // instance, so fields set in initView stay valid across view re-creation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_artist_detail, null);
            initView();
            bindListeners();
            // Runs last because applyTheme needs the resources field and the label views that
            // initView has just assigned.
            onSkinChanged();
        }
        return rootView;
    }

    @Override
    public void initView()
    {
        resources = WAApplication.instance.getResources();

        // Read once here; removeFavorite, addFavorite and loadFavoriteState reuse this snapshot
        // rather than asking the account manager again.
        this.userInfo = TidalAccountManager.getInstance().getUserInfo();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        // If setArtist was not called first, the title keeps the layout's default text, and every
        // later action that reads the title or the artist works without a name.
        if (artistItem != null)
        {
            titleView.setText(artistItem.name.toUpperCase());
        }

        // Tracks
        tracksContent = (LinearLayout) rootView.findViewById(R.id.content_tracks);
        tracksTitleLayout = (RelativeLayout)rootView.findViewById(R.id.vtitle_tracks);
        tracksGroupLabel = (TextView)rootView.findViewById(R.id.grounp_tracks);
        tracksMoreView = (TextView)rootView.findViewById(R.id.vmore_tracks);
        tracksListView = (ExpendListView)rootView.findViewById(R.id.vgrid_tracks);

        // The uppercase setText below overwrites this label, so the uppercase form is what is
        // shown.
        tracksGroupLabel.setText(SkinStrings.get("tidal_Tracks"));
        tracksMoreView.setText(SkinStrings.get("tidal_More"));

        // Alarm mode is handed to the track adapter as well as used further down to hide the heart
        // and preset buttons.
        trackAdapter = new DiscoveryListAdapter(getActivity(), 3);
        trackAdapter.setAlarmMode(alarmMode);
        tracksListView.setAdapter(trackAdapter);

        tracksGroupLabel.setText(SkinStrings.get("tidal_Tracks").toUpperCase());
        // Every section starts hidden; updateSections later shows only the sections whose lists
        // are non-empty.
        tracksContent.setVisibility(View.GONE);

        // Albums
        albumsContent = (LinearLayout)rootView.findViewById(R.id.content_albums);
        albumsTitleLayout = (RelativeLayout)rootView.findViewById(R.id.vtitle_albums);
        albumsGroupLabel = (TextView)rootView.findViewById(R.id.grounp_albums);
        albumsMoreView = (TextView)rootView.findViewById(R.id.vmore_albums);
        albumsGridView = (ExpendGridView)rootView.findViewById(R.id.vgrid_albums);

        albumsGroupLabel.setText(SkinStrings.get("tidal_Albums"));
        albumsMoreView.setText(SkinStrings.get("tidal_More"));

        // "ALBUMS", "EPSANDSINGLES" and "COMPILATIONS" are the same keys loadArtistData requests
        // and the More clicks pass on, so the three places must change together.
        albumAdapter = new AlbumGridAdapter(getActivity(), "ALBUMS", 4);
        albumsGridView.setAdapter(albumAdapter);

        albumsGroupLabel.setText(SkinStrings.get("tidal_Albums").toUpperCase());
        albumsContent.setVisibility(View.GONE);

        // EPs
        epsContent = (LinearLayout)rootView.findViewById(R.id.content_eps_singles);
        epsTitleLayout = (RelativeLayout)rootView.findViewById(R.id.vtitle_eps_singles);
        epsGroupLabel = (TextView)rootView.findViewById(R.id.grounp_eps_singles);
        epsMoreView = (TextView)rootView.findViewById(R.id.vmore_eps_singles);
        epsGridView = (ExpendGridView)rootView.findViewById(R.id.vgrid_eps_singles);

        epsGroupLabel.setText(SkinStrings.get("tidal_EPS___SINGLES"));
        epsMoreView.setText(SkinStrings.get("tidal_More"));

        epsAdapter = new AlbumGridAdapter(getActivity(), "EPSANDSINGLES", 4);
        epsGridView.setAdapter(epsAdapter);

        epsGroupLabel.setText(SkinStrings.get("tidal_EPS___SINGLES").toUpperCase());
        epsContent.setVisibility(View.GONE);

        // Appears On
        appearsContent = (LinearLayout)rootView.findViewById(R.id.content_appears_on);
        appearsTitleLayout = (RelativeLayout)rootView.findViewById(R.id.vtitle_appears_on);
        appearsGroupLabel = (TextView)rootView.findViewById(R.id.grounp_appears_on);
        appearsMoreView = (TextView)rootView.findViewById(R.id.vmore_appears_on);
        appearsGridView = (ExpendGridView)rootView.findViewById(R.id.vgrid_appears_on);

        appearsGroupLabel.setText(SkinStrings.get("tidal_APPEARS_ON"));
        appearsMoreView.setText(SkinStrings.get("tidal_More"));

        appearsAdapter = new AlbumGridAdapter(getActivity(), "COMPILATIONS", 4);
        appearsGridView.setAdapter(appearsAdapter);

        appearsGroupLabel.setText(SkinStrings.get("tidal_APPEARS_ON").toUpperCase());
        appearsContent.setVisibility(View.GONE);

        // Header
        headerView = rootView.findViewById(R.id.content_header);
        // The header is as wide as the menu drawer and two fifths of that in height, with integer
        // division. For example, a width of 1000 gives 1000*2/5 = 400, and a width of 1001 gives
        // 2002/5 = 400 as well.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth*2/5);
        headerView.setLayoutParams(params);

        headerImage = (ImageView)rootView.findViewById(R.id.vcontent_header_img);
        heartButton = (Button)rootView.findViewById(R.id.vheart);
        presetButton = (Button)rootView.findViewById(R.id.vpreset);
        playButton = (Button)rootView.findViewById(R.id.vplay);
        // In alarm mode the heart and the preset button are hidden. The two AppConfig flags can
        // hide them in normal mode too; INVISIBLE keeps their space in the layout.
        heartButton.setVisibility(alarmMode? View.INVISIBLE:View.VISIBLE);

        loadHeaderImage();

        if ((alarmMode || AppConfig.hidePreset) && presetButton != null)
        {
            presetButton.setVisibility(View.INVISIBLE);
        }

        if (AppConfig.hideFavorite && heartButton != null)
        {
            heartButton.setVisibility(View.INVISIBLE);
        }

        // This view comes from the platform R class rather than the app one. It is toggled by
        // showEmptyState and also serves as the parent view for the preset UI.
        contentLayout = (LinearLayout)rootView.findViewById(com.jaltalor.platform.R.id.layout_content);
        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView)rootView.findViewById(R.id.emtpy_textview);

        emptyTextView.setText(SkinStrings.get("tidal_NO_Result"));
    }

    /**
     * Loads the header image in two steps: SearchApi first resolves the artist's image URL, then
     * displayHeaderImage loads the bitmap from it.
     */
    private void loadHeaderImage()
    {
        // The default drawable goes in at once, so the header is never blank while the lookup
        // runs. It stays as the final image when there is no artist.
        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);

        if (artistItem == null)
        {
            return;
        }

        String artistId = artistItem.id + "";
        SearchApi.getArtistImage(artistId, new SearchApi.TidalActionCallback() {
            @Override
            public void onSuccess(String imgUrl)
            {
                if (uiHandler == null)
                {
                    return;
                }

                final String result = imgUrl;
                // The URL is stored on the artist and the bitmap load starts, both through the UI
                // handler, since the callback may not be on the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        artistItem.imgUrl = result;
                        displayHeaderImage(result);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error)
            {
                if (uiHandler == null)
                {
                    return;
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed URL lookup restores the same default drawable that was shown
                        // before it started.
                        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
                    }
                });
            }
        });
    }

    /**
     * Starts from the shared default Glide config and copies it through parseBuilder. The copy
     * allows the memory cache, decodes as a bitmap, uses one placeholder and error drawable, and
     * caches the source in the disk cache.
     */
    private void displayHeaderImage(String imgUrl)
    {
        String str = imgUrl;
        ImageLoadConfig cfg = GlideMgtUtil.defConfig;
        cfg = ImageLoadConfig.parseBuilder(cfg)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();

        GlideMgtUtil.loadBitmap(getContext(), str, cfg, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                BackgroundImageLoader.setBitmap(headerImage, bitmap);
            }

            @Override
            public void onError() {
                // If the bitmap load fails, the header falls back to the default artwork rather
                // than the generic error image.
                BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
            }
        });
    }

    /**
     * Must run after initView, because every view and adapter it touches is assigned there. One
     * shared clickListener handles all buttons and "More" labels by comparing the clicked view
     * with each field.
     */
    @Override
    public void bindListeners(){
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        tracksMoreView.setOnClickListener(clickListener);
        albumsMoreView.setOnClickListener(clickListener);
        epsMoreView.setOnClickListener(clickListener);
        appearsMoreView.setOnClickListener(clickListener);

        // Adapter positions are passed straight to the fragment's handlers, which index the
        // matching section list with them.
        trackAdapter.setOnTrackClickListener(new DiscoveryListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                onTrackClicked(position);
            }
        });

        // Track rows report through this listener when a row's own item list is ready, and that
        // opens the per-track options menu.
        trackAdapter.setOnTrackLoadListener(tracksListListener);

        albumAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onAlbumClicked(position);
            }
        });

        epsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onEpsClicked(position);
            }
        });

        appearsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onCompilationClicked(position);
            }
        });

        heartButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
    }

    /**
     * Converts the reported items to AlbumInfo, hands them to showTrackList with the row position,
     * then sets up the base class option menu before showing it anchored to the track list.
     */
    DiscoveryListAdapter.OnTrackLoadListener tracksListListener = new DiscoveryListAdapter.OnTrackLoadListener() {
        @Override
        public void onTracksLoaded(int position, List<TiDalTracksBaseItem> items) {
            // A null or empty list opens no menu.
            if (items == null || items.size() <= 0)
            {
                return;
            }

            int size = items.size();
            List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
            // Items that covert2AlbumInfo returns null for are skipped, so the album list can be
            // shorter than the item list.
            for (int i = 0; i < size; i++)
            {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                if (albumInfo != null) {
                    albums.add(albumInfo);
                }
            }

            showTrackList(albums, position);

            setFirstOptionVisible(false);
            refreshAddVisibility();
            setOptionVisible(5, true);
            setOptionVisible(3, true);
            setOptionVisible(8, true);
            refreshPlayNextEnabled();

            showOptionsDialog(tracksListView);
        }
    };

    /**
     * Dispatches by object identity against the fields. The four "More" branches push a child
     * fragment into R.id.vfrag on the back stack and hide this page instead of replacing it.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // The same call that closes the auto-defined progress dialog on every dismissal
                // path runs before popping, so a pending dialog does not outlive the page.
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain searchMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalArtistDetail.this);
            } else if (v == epsMoreView) {
                // The child fragment gets the artist wrapped in a one-element list, the current
                // uppercase title, and the section key for the list it should load.
                FragTabMyMusicGridViewTracks tracksFrag = new FragTabMyMusicGridViewTracks();
                tracksFrag.setMainItems(Arrays.asList(artistItem), titleView.getText().toString(), "EPSANDSINGLES");

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, tracksFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalArtistDetail.this);
            } else if (v == appearsMoreView) {
                FragTabMyMusicGridViewTracks tracksFrag = new FragTabMyMusicGridViewTracks();
                tracksFrag.setMainItems(Arrays.asList(artistItem), titleView.getText().toString(), "COMPILATIONS");

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, tracksFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalArtistDetail.this);
            } else if (v == albumsMoreView) {
                FragTabMyMusicGridViewTracks albumsFrag = new FragTabMyMusicGridViewTracks();
                albumsFrag.setMainItems(Arrays.asList(artistItem), titleView.getText().toString(), "ALBUMS");

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, albumsFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalArtistDetail.this);
            } else if (v == tracksMoreView) {
                // Tracks use the list-view fragment and its setListData method with the "Tracks"
                // key; the album-type sections use the grid fragment.
                FragTabMyMusicListViewTracks tracksFrag = new FragTabMyMusicListViewTracks();
                tracksFrag.setListData(Arrays.asList(artistItem), titleView.getText().toString(), "Tracks");

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, tracksFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalArtistDetail.this);
            } else if (v == heartButton)
            {
                // The heart decides by isFavorite. Because that flag flips only in the success
                // callbacks, a failed request leaves the next tap doing the same action again.
                if (isFavorite)
                {
                    removeFavorite();
                }
                else {
                    addFavorite();
                }
            } else if (v == playButton)
            {
                onPlayClicked();
            } else if (v == presetButton)
            {
                onPresetClicked();
            }
        }
    };

    /**
     * Plays the tapped track within the artist's track list. A tap on the track the device is
     * already playing only reveals the centre menu instead of restarting it.
     */
    private void onTrackClicked(int position) {
        if (this.trackItems != null && this.trackItems.size() > 0) {
            // The same-track check is skipped in alarm mode, so picking an alarm track always goes
            // on to the selection screen.
            if (!alarmMode) {
                if (isSameAsDevicePlaying(this.trackItems.get(position))) {
                    // Passing false only makes the centre menu visible and shows no loading
                    // dialog.
                    this.showLoadingDialog(false);
                    return;
                }
            }

            List<TiDalTracksBaseItem> items = this.trackItems;
            int size = items.size();
            List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
            for (int i = 0; i < size; i++) {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                if (albumInfo != null) {
                    albums.add(albumInfo);
                }
            }

            // The title view holds the artist name in upper case, so the play request is named
            // after that form.
            String name = titleView.getText().toString();
            // The search URL uses the same offset 0 and size 50 as the track fetch, so the player
            // can request the same page again.
            String detailUrl = TidalUrlBuilder.buildUrl("artists", "" + artistItem.id, 0, 50);

            SourceItemBase base = new SourceItemBase();
            base.Name = name;
            base.Source = "Tidal";
            base.SearchUrl = detailUrl;
            base.isRadio = false;

            // In alarm mode the entry name joins the track and artist. For example, track "Intro"
            // by an artist shown as "BLUE SKY" becomes "Intro - BLUE SKY", and the choice goes to
            // alarm selection instead of playback.
            if (alarmMode) {
                base.Name = items.get(position).title + " - " + name;
                this.openAlarmMusicSelect(base, albums, position);
                return;
            } else {
                TiDalGetUserInfoItem userInfo = TidalAccountManager.getInstance().getUserInfo();
                // The login flag is set to 1 with the user id only when the account message is
                // exactly "Auto_Define"; any other or missing account gives 0.
                if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                    base.isLogin = 1;
                    base.userID = userInfo.userId;
                } else {
                    base.isLogin = 0;
                }

                PlaybackService.playTrackList(base, albums, position);
            }

            // The loading dialog shown after starting playback closes itself after 3 seconds, as
            // scheduled in showLoadingDialog.
            this.showLoadingDialog(true);
        }
    }

    /**
     * Opens the album's track page. The list element itself is changed: its album_id is
     * overwritten with its song_id before setData, so the object in albumItems keeps that value.
     */
    private void onAlbumClicked(int position)
    {
        FragTabMyMusicTracksDetail fragment = new FragTabMyMusicTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = this.albumItems.get(position);
        item.album_id = item.song_id;
        fragment.setData(item, "ALBUMS", false, true);

        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Same as onAlbumClicked for the EPs and singles grid, with album_id set from song_id on the
     * element in epsItems.
     */
    private void onEpsClicked(int position)
    {
        FragTabMyMusicTracksDetail fragment = new FragTabMyMusicTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = this.epsItems.get(position);
        item.album_id = item.song_id;
        fragment.setData(item, "EPSANDSINGLES", false, true);

        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Same as onAlbumClicked for the appears-on grid, changing the element in compilationItems.
     */
    private void onCompilationClicked(int position)
    {
        FragTabMyMusicTracksDetail fragment = new FragTabMyMusicTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = this.compilationItems.get(position);
        item.album_id = item.song_id;
        fragment.setData(item, "COMPILATIONS", false, true);

        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Lets the base class apply its skin first, then re-tints this page's section labels and
     * "More" icons.
     */
    @Override
    public void onSkinChanged() {
        super.onSkinChanged();
        applyTheme();
    }

    /**
     * Handles the answer to the favourite removal. On success it notifies other pages, flips
     * isFavorite, shows the default heart and closes the dialog. On failure it only closes the
     * dialog and reports the error, leaving isFavorite unchanged.
     */
    private SearchApi.TidalActionCallback favoriteRemoveCallback =  new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (uiHandler == null)
            {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                    {
                        MessageItem message = null;
                        // The message is created only when source is "artists"; otherwise null is
                        // what gets posted to the bus.
                        if (source.equals("artists")) {
                            message = new MessageItem(MessageType.Type_My_Music_Artist);
                        }
                        MessageBus.getInstance().post(message);
                    }

                    // After a successful removal the flag goes from true to false, matching the
                    // unselected heart drawable set next.
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                    if (AppConfig.useAutoDefineDialog) {
                        showDefaultProgDialog();
                    }
                    else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("tidal_Delete_success"));
                }
            });
        }

        @Override
        public void onFailure(Throwable error)
        {
            if (uiHandler == null)
            {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useAutoDefineDialog) {
                        showDefaultProgDialog();
                    }
                    else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("tidal_Delete_fail"));
                }
            });
        }
    };

    /**
     * Shows a progress dialog, schedules a fallback dismissal, and asks SearchApi to delete the
     * artist from the user's favourites; favoriteRemoveCallback finishes the work.
     */
    private void removeFavorite()
    {
        if (AppConfig.useAutoDefineDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        }
        else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("tidal_Deleting____"));
        }
        // If no answer arrives, this closes the dialog after 15 seconds. It still runs after a
        // normal answer and then repeats the dismissal.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        String artistId = artistItem.id + "";
        // userInfo must be non-null here, as it is dereferenced directly.
        SearchApi.deleteFavorite(userInfo.userId, "artists", artistId, userInfo.sessionId, favoriteRemoveCallback);
    }

    /**
     * Mirrors favoriteRemoveCallback for adding. On success it posts the same bus message, flips
     * isFavorite to true, closes the dialog and selects the heart; on failure only the dialog and
     * a toast change.
     */
    private SearchApi.TidalActionCallback favoriteAddCallback =  new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (uiHandler == null)
            {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null)
                    {
                        MessageItem message = null;
                        if (source.equals("artists")) {
                            message = new MessageItem(MessageType.Type_My_Music_Artist);
                        }
                        MessageBus.getInstance().post(message);
                    }

                    isFavorite = !isFavorite;

                    if (AppConfig.useAutoDefineDialog) {
                        showDefaultProgDialog();
                    }
                    else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("tidal_Added_successfully"));
                }
            });
        }

        @Override
        public void onFailure(Throwable error)
        {
            if (uiHandler == null)
            {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useAutoDefineDialog) {
                        showDefaultProgDialog();
                    }
                    else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("tidal_Added_failed"));
                }
            });
        }
    };

    /**
     * Same sequence as removeFavorite, with a shorter wait message and the add call;
     * favoriteAddCallback handles the result.
     */
    private void addFavorite()
    {
        if (AppConfig.useAutoDefineDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        }
        else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("tidal_Please_wait"));
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        String artistId = artistItem.id + "";
        SearchApi.addFavorite(userInfo.userId, "artists", "artistId", artistId, userInfo.sessionId, favoriteAddCallback);
    }

    /**
     * Acts as a play or pause toggle when the device is already playing one of this artist's
     * tracks; otherwise it starts the list from the first track. Without a current device it does
     * nothing.
     */
    private void onPlayClicked()
    {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null)
        {
            return;
        }

        // Alarm mode always goes to playTracks(0), which opens alarm selection for the first
        // track.
        if (alarmMode)
        {
            playTracks(0);
            return;
        }

        DeviceInfoExt info = device.devInfoExt;
        if (this.isCurrentlyPlayingArtist()) {
            String mode = info.getDlnaPlayStatus();
            // Toggles play state. STOPPED or PAUSED_PLAYBACK sends play and becomes PLAYING, and
            // PLAYING sends pause and becomes PAUSED_PLAYBACK. Any other status sends nothing and
            // is written back unchanged.
            if (mode.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                mode = "PLAYING";
            } else if (mode.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                mode = "PAUSED_PLAYBACK";
            } else if (mode.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                mode = "PLAYING";
            }

            // The new status is stored locally so the icon and later checks see it before the
            // device reports back.
            info.setDlnaPlayStatusByLocal(mode);
            updatePlayIcon(mode);
        }
        else {
            playTracks(0);
        }
    }

    /**
     * True when any loaded artist track has the same title, album and artist as the device's
     * current track. It is false with no device or no tracks.
     */
    private boolean isCurrentlyPlayingArtist()
    {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null)
        {
            return false;
        }

        DeviceInfoExt deviceInfoExt = device.devInfoExt;
        List<TiDalTracksBaseItem> items = this.trackItems;
        if (items != null && items.size() > 0)
        {
            for (int i = 0; i < items.size(); i++) {
                AlbumInfo albumInfo = items.get(i);
                if (deviceInfoExt.albumInfo.title.equals(albumInfo.title)) {
                    if (deviceInfoExt.albumInfo.album.equals(albumInfo.album)) {
                        if (deviceInfoExt.albumInfo.artist.equals(albumInfo.artist)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Maps a playback status to the button drawable. STOPPED and PAUSED_PLAYBACK show the
     * select_icon_mymusic_pause drawable and PLAYING shows select_icon_mymusic_play; other strings
     * leave the icon unchanged. It does nothing in alarm mode.
     */
    private void updatePlayIcon(final String status)
    {
        if (alarmMode)
        {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status.equals("STOPPED")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                } else if (status.equals("PLAYING")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }
            }
        });
    }

    /**
     * Builds the same Tidal play request as onTrackClicked from the full track list, starting at
     * position. It does nothing when no tracks are loaded.
     */
    private void playTracks(int position)
    {
        List<TiDalTracksBaseItem> items = this.trackItems;
        if (items != null && items.size() > 0)
        {
            int size = items.size();
            List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
            for (int i = 0; i < size; i++) {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                if (albumInfo != null) {
                    albums.add(albumInfo);
                }
            }

            String name = titleView.getText().toString();
            String detailUrl = TidalUrlBuilder.buildUrl("artists", "" + artistItem.id, 0, 50);

            SourceItemBase base = new SourceItemBase();
            base.Name = name;
            base.Source = "Tidal";
            base.SearchUrl = detailUrl;
            base.isRadio = false;

            if (alarmMode) {
                base.Name = items.get(position).title + " - " + name;
                this.openAlarmMusicSelect(base, albums, position);
                return;
            }
            else {
                TiDalGetUserInfoItem userInfo = TidalAccountManager.getInstance().getUserInfo();
                if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                    base.isLogin = 1;
                    base.userID = userInfo.userId;
                } else {
                    base.isLogin = 0;
                }

                PlaybackService.playTrackList(base, albums, position);
            }

            // The play view opens only for real playback; the alarm branch returns before reaching
            // it.
            showPlayView();
        }
    }

    /**
     * Saves the artist's loaded tracks as a preset through PubPresetFuc. It needs at least one
     * track, and the first converted track supplies the cover image.
     */
    private void onPresetClicked()
    {
        if (this.trackItems != null && this.trackItems.size() > 0)
        {
            List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
            List<TiDalTracksBaseItem> items = this.trackItems;
            int size = items.size();

            for (int i = 0; i < size; i++) {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                if (albumInfo != null) {
                    albumList.add(albumInfo);
                }
            }

            // Same artist URL and 0 to 50 page as the track fetch, so the preset can reload that
            // list.
            String wholeUrl = TidalUrlBuilder.buildUrl("artists", "" + artistItem.id, 0, 50);
            String title = artistItem.name;

            final PresetModeItem modeItem = new PresetModeItem();
            modeItem.activity = getActivity();
            modeItem.parent = contentLayout;
            // Search id and both page counters start at zero for this preset entry.
            modeItem.search_id = 0L;
            modeItem.searchUrl = wholeUrl;
            modeItem.title = title;
            modeItem.search_page = 0;
            modeItem.page_count = 0;
            // Assumes at least one track converted; albumList is indexed at 0 directly.
            modeItem.strImgUrl = albumList.get(0).albumArtURI;

            modeItem.albumlist = albumList;
            // The queue name is the artist name followed by the local format time, so repeated
            // presets of one artist get different names.
            modeItem.queueName = title + PresetModeItem.getLocalFormatTime();
            modeItem.sourceType = "Tidal";
            modeItem.isRadio = false;
            TiDalGetUserInfoItem loginInfo = TidalAccountManager.getInstance().getUserInfo();
            if (loginInfo != null) {
                // The username is recorded only when an account is present; otherwise the field is
                // left as PresetModeItem sets it.
                modeItem.loginUserName = loginInfo.username;
            }

            PubPresetFuc prestFun = new PubPresetFuc();
            prestFun.addPreset(modeItem);
        }
    }

    /**
     * Every resume reloads all four sections and the favourite state. With no artist set, it shows
     * the empty layout instead.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (this.artistItem != null)
        {
            this.loadArtistData();
            this.loadFavoriteState();
        }
        else {
            showEmptyState(true);
        }
    }

    /**
     * Shows a loading dialog, schedules a 15-second fallback dismissal, then issues the four
     * section fetches. All four answer into loadCallback, which redraws the page after the last
     * one.
     */
    private void loadArtistData()
    {
        if (this.artistItem == null)
        {
            return;
        }

        if (AppConfig.useAutoDefineDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        }
        else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("tidal_Loading____"));
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        String artistId = artistItem.id + "";
        // Resetting here lets each reload count its own answers; totalRequests keeps the value set
        // in setArtist.
        completedRequests = 0;
        // Tracks ask for 320x320 art and the three grids for 160x160; each fetch covers offset 0
        // with 50 entries.
        SearchApi.getArtistItems("artists", artistId, "320x320", "Tracks", 0, 50, loadCallback);
        SearchApi.getArtistItems("artists", artistId, "160x160", "ALBUMS", 0, 50, loadCallback);
        SearchApi.getArtistItems("artists", artistId, "160x160", "EPSANDSINGLES", 0, 50, loadCallback);
        SearchApi.getArtistItems("artists", artistId, "160x160", "COMPILATIONS", 0, 50, loadCallback);
    }

    /**
     * One callback for all four fetches. Each answer increments the counter, and a success also
     * stores its list by request key. For example, with three successes and one failure, the
     * fourth answer takes the counter to 4 and updateSections runs with the failed section's list
     * still null, or still the previous list on a reload.
     */
    SearchApi.TidalTracksCallback loadCallback = new SearchApi.TidalTracksCallback()
    {
        @Override
        public void onSuccess(String request, int offset, List<TiDalTracksBaseItem> items)
        {
            // Counted before anything else, so an answer still counts toward the total when it
            // returns early below.
            completedRequests++;

            if (uiHandler == null)
            {
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            // The request string is the same key passed to getArtistItems; an unknown key is
            // counted but stores nothing.
            if (request.equals("Tracks"))
            {
                trackItems = items;
            }
            else if (request.equals("ALBUMS"))
            {
                albumItems = items;
            }
            else if (request.equals("EPSANDSINGLES"))
            {
                epsItems = items;
            }
            else if (request.equals("COMPILATIONS"))
            {
                compilationItems = items;
            }

            // Uses >= rather than ==. Once the count reaches totalRequests, all sections are
            // redrawn with whatever lists are stored at that moment.
            if (completedRequests >= totalRequests)
            {
                updateSections();
            }
        }

        @Override
        public void onFailure(Throwable error)
        {
            // A failure counts toward the total just like a success, so one failed section cannot
            // hold the redraw back forever.
            completedRequests++;
            if (uiHandler == null)
            {
                if (AppConfig.useAutoDefineDialog) {
                    showDefaultProgDialog();
                }
                else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            if (completedRequests >= totalRequests)
            {
                updateSections();
            }
        }
    };

    /**
     * Shows each section whose list is non-empty and hides each empty one, then closes the loading
     * dialog. The mapping is: empty1 for EPs, empty2 for compilations, empty3 for albums and
     * empty4 for tracks.
     */
    private void updateSections()
    {
        boolean empty1 = epsItems == null || epsItems.size() == 0;
        boolean empty2 = compilationItems == null || compilationItems.size() == 0;
        boolean empty3 = albumItems == null || albumItems.size() == 0;
        boolean empty4 = trackItems == null || trackItems.size() == 0;

        boolean allEmpty = empty1 && empty2 && empty3 && empty4;

        // When all four are empty it only closes the dialog. Sections keep the visibility they
        // already had, which is hidden on the first load, and the empty layout is not shown.
        if (allEmpty)
        {
            if (AppConfig.useAutoDefineDialog) {
                showDefaultProgDialog();
            }
            else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        if (empty4)
        {
            tracksContent.setVisibility(View.GONE);
        }
        else {
            tracksContent.setVisibility(View.VISIBLE);
            trackAdapter.setData(trackItems);
            trackAdapter.notifyDataSetChanged();
            // The play icon is refreshed only when the track section has data, since its state
            // depends on those tracks.
            this.setRefreshModes();
        }

        if (empty3)
        {
            albumsContent.setVisibility(View.GONE);
        }
        else {
            albumsContent.setVisibility(View.VISIBLE);
            albumAdapter.setData(albumItems);
            albumAdapter.notifyDataSetChanged();
        }

        if (empty1)
        {
            epsContent.setVisibility(View.GONE);
        }
        else {
            epsContent.setVisibility(View.VISIBLE);
            epsAdapter.setData(epsItems);
            epsAdapter.notifyDataSetChanged();
        }

        if (empty2)
        {
            appearsContent.setVisibility(View.GONE);
        }
        else {
            appearsContent.setVisibility(View.VISIBLE);
            appearsAdapter.setData(compilationItems);
            appearsAdapter.notifyDataSetChanged();
        }

        if (AppConfig.useAutoDefineDialog) {
            showDefaultProgDialog();
        }
        else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Requests the user's favourite artists through the UI handler. It does so only for the
     * "artists" source; otherwise the heart keeps its layout default.
     */
    private void loadFavoriteState()
    {
        if (uiHandler == null)
        {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (source.equals("artists"))
                {
                    // The lookup passes offset 0 and 100, so the check covers only the favourites
                    // this one call returns.
                    SearchApi.getFavorites(userInfo.userId, "artists", userInfo.sessionId, "320x214", 0, 100, favoritesCallback);
                }
            }
        });
    }

    /**
     * Stores the list in artistTracks and reports whether any entry's Singer_ID equals the artist
     * id. A null list, or a source other than "artists", gives false.
     */
    private boolean isArtistInFavorites(List<TiDalTracksBaseItem> favoriteItems)
    {
        artistTracks = favoriteItems;
        if (artistTracks == null)
        {
            return false;
        }

        int size = artistTracks.size();
        for (int i = 0; i < size; i++)
        {
            TiDalTracksBaseItem item = artistTracks.get(i);
            if (this.source.equals("artists"))
            {
                if (artistItem.id == item.Singer_ID)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Redraws the heart from isFavorite on the UI thread: selected when true, default when false.
     */
    private void updateFavoriteIcon()
    {
        if (uiHandler == null)
        {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isFavorite)
                {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                }
                else {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                }
            }
        });
    }

    /**
     * On success, recomputes isFavorite from the returned list on the UI thread and then redraws
     * the heart.
     */
    SearchApi.TidalTracksCallback favoritesCallback = new SearchApi.TidalTracksCallback()
    {
        @Override
        public void onSuccess(String request, int offset, final List<TiDalTracksBaseItem> items)
        {
            if (uiHandler == null)
            {
                return;
            }

            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    isFavorite = isArtistInFavorites(items);
                    updateFavoriteIcon();
                }
            });
        }

        @Override
        public void onFailure(Throwable error)
        {
            // A failed lookup keeps isFavorite as it was and only redraws the heart from it.
            updateFavoriteIcon();
        }
    };

    /**
     * True only when the device's current title, album and artist all equal the item's. There is
     * no match without a device.
     */
    private boolean isSameAsDevicePlaying(TiDalTracksBaseItem item)
    {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null)
        {
            return false;
        }

        DeviceInfoExt deviceInfoExt = device.devInfoExt;
        if (deviceInfoExt.albumInfo.title.equals(item.title)) {
            if (deviceInfoExt.albumInfo.album.equals(item.album)) {
                if (deviceInfoExt.albumInfo.artist.equals(item.artist)) {
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Always reveals the activity's centre menu. With true it also shows a loading dialog that
     * closes itself after 3 seconds.
     */
    private void showLoadingDialog(boolean showLoading)
    {
        ((MusicContentPagersActivity)getActivity()).setCenterMenuVisible(true);

        if (showLoading)
        {
            if (AppConfig.useAutoDefineDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;

                showDialogProg(dialogProgItem);
            }
            else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("tidal_Loading____"));
            }

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useAutoDefineDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Switches between the content layout and the empty layout, one visible and the other GONE.
     */
    private void showEmptyState(boolean showEmpty)
    {
        if (showEmpty)
        {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the play icon from the device status when this artist is playing, or to the STOPPED
     * icon otherwise. It does nothing without tracks or a device.
     */
    public void setRefreshModes()
    {
        List<TiDalTracksBaseItem> items = this.trackItems;
        if (items != null && items.size() > 0)
        {
            DeviceItem device = WAApplication.instance.currentDevice;
            if (device == null)
            {
                return;
            }

            DeviceInfoExt info = device.devInfoExt;
            if (this.isCurrentlyPlayingArtist()) {
                updatePlayIcon(info.getDlnaPlayStatus());
            } else {
                updatePlayIcon("STOPPED");
            }
        }
    }

    /**
     * Lets the base class handle the message first. A fragment-hide menu message then refreshes
     * the track rows and the play icon on the UI thread, picking up playback that changed while
     * the page was covered.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data != null && data instanceof MessageMenuObject) {
            MessageMenuObject mo = (MessageMenuObject) data;
            if (mo.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler == null)
                {
                    return;
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackAdapter != null)
                        {
                            trackAdapter.notifyDataSetChanged();
                        }

                        setRefreshModes();
                    }
                });
            }
        }
    }

    /**
     * Tints each section's label icon with the text colour while giving the label and its "More"
     * text the overlay colour. Each icon is given its intrinsic bounds, which setCompoundDrawables
     * needs in order to draw it.
     */
    protected void applyTheme()
    {
        int dark = ThemeColors.colorOverlay;
        int light = ThemeColors.colorText;

        Drawable drawTracks = resources.getDrawable(R.drawable.sourcemanage_tidalhome_010);
        drawTracks = SkinStrings.tintDrawable(WAApplication.instance, drawTracks, light);
        if (drawTracks != null)
        {
            drawTracks.setBounds(0, 0, drawTracks.getMinimumWidth(), drawTracks.getMinimumHeight());
            tracksGroupLabel.setCompoundDrawables(drawTracks, null, null, null);
        }
        tracksGroupLabel.setTextColor(dark);

        Drawable drawMore = resources.getDrawable(R.drawable.select_icon_menu_local_more);
        // One tinted "More" drawable instance is shared by all four "More" views, with its bounds
        // set again before each use.
        drawMore = SkinStrings.tintDrawable(WAApplication.instance, drawMore, ThemeColors.colorOverlay);
        if (drawMore != null)
        {
            drawMore.setBounds(0, 0, drawMore.getMinimumWidth(), drawMore.getMinimumHeight());
            tracksMoreView.setCompoundDrawables(null, null, drawMore, null);
        }
        tracksMoreView.setTextColor(dark);

        Drawable drawAlbums = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        drawAlbums = SkinStrings.tintDrawable(WAApplication.instance, drawAlbums, light);
        if (drawAlbums != null)
        {
            drawAlbums.setBounds(0, 0, drawAlbums.getMinimumWidth(), drawAlbums.getMinimumHeight());
            albumsGroupLabel.setCompoundDrawables(drawAlbums, null, null, null);
        }
        albumsGroupLabel.setTextColor(dark);

        if (drawMore != null)
        {
            drawMore.setBounds(0, 0, drawMore.getMinimumWidth(), drawMore.getMinimumHeight());
            albumsMoreView.setCompoundDrawables(null, null, drawMore, null);
        }
        albumsMoreView.setTextColor(dark);

        Drawable drawEps = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        drawEps = SkinStrings.tintDrawable(WAApplication.instance, drawEps, light);
        if (drawEps != null)
        {
            drawEps.setBounds(0, 0, drawEps.getMinimumWidth(), drawEps.getMinimumHeight());
            epsGroupLabel.setCompoundDrawables(drawEps, null, null, null);
        }
        epsGroupLabel.setTextColor(dark);

        if (drawMore != null)
        {
            drawMore.setBounds(0, 0, drawMore.getMinimumWidth(), drawMore.getMinimumHeight());
            epsMoreView.setCompoundDrawables(null, null, drawMore, null);
        }
        epsMoreView.setTextColor(dark);

        Drawable drawAppears = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        drawAppears = SkinStrings.tintDrawable(WAApplication.instance, drawAppears, light);
        if (drawAppears != null)
        {
            drawAppears.setBounds(0, 0, drawAppears.getMinimumWidth(), drawAppears.getMinimumHeight());
            appearsGroupLabel.setCompoundDrawables(drawAppears, null, null, null);
        }
        appearsGroupLabel.setTextColor(dark);

        if (drawMore != null)
        {
            drawMore.setBounds(0, 0, drawMore.getMinimumWidth(), drawMore.getMinimumHeight());
            appearsMoreView.setCompoundDrawables(null, null, drawMore, null);
        }
        appearsMoreView.setTextColor(dark);
    }
}
