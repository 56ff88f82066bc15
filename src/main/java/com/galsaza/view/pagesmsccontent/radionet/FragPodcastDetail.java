/*
 * Shows the detail page for one radio.net podcast: header art, station facts, three short lists
 * (episodes, similar podcasts and podcasts in the same family), a track list and an other-albums
 * grid, along with play, preset and favorite buttons. A caller must pass the item in through
 * setRadioItem before the views are built, because view setup, image loading and every request
 * read radioItem. onActivityCreated starts the track, album and favorite requests, and onResume
 * starts the three list requests. Their callbacks fill the adapters, and the static counters
 * finishedRequests and totalRequests decide when updateAlbumViews shows or hides the album and
 * track sections. Play state is read from the current device's DLNA status and is refreshed
 * whenever AlbumInfoManager posts a play-status message to this observer.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalActionCallback;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;
import com.galsaza.view.pagesmsccontent.tidal.FragTiDalMain;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabOtherAlbumsMoreInfo;

import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

/**
 * It also observes AlbumInfoManager: it subscribes in onCreate and unsubscribes in onDestroy, so
 * update only gets messages while the fragment exists.
 */
public class FragPodcastDetail extends FragTabRadioNetBase implements Observer {

    /**
     * Offset passed to SearchApi.loadTracks. Nothing in this class assigns it, so it keeps the
     * default 0, and being static it is one value for every instance.
     */
    private static int startIndex;
    // album views are updated once finishedRequests reaches totalRequests
    private static int totalRequests;
    /**
     * Completed requests, compared against totalRequests. Both counters are static, so every
     * FragPodcastDetail shares them, and setRadioItem on a newly created page resets the pair for
     * all pages.
     */
    private static int finishedRequests;

    Activity activity;
    ScrollView scrollView;
    /**
     * Created in onCreate; serves the episode, similar, family and favorites requests and records
     * plays.
     */
    RadioDataLoader radioNetManager;
    private TextView stationTitle, stationContent;
    private TextView locationText, genresText, bitrateText;
    private TextView episodesEmpty, similarEmpty, familyEmpty;
    private TextView seeAllEpisodes, seeAllSimilar, seeAllFamily;
    private TextView episodesHeader, similarHeader, familyHeader;
    private ExpendListView episodesList, similarList, familyList;
    private LinearLayout contentLayout;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleText = null;
    private LinearLayout tabhostLayout = null;
    private Handler handler = new Handler();
    private TrackListAdapter tracksAdapter = null;
    private RadioItem radioItem = null;
    /**
     * Browse kind set by the caller: "playlists" from the similar and family rows, "albums" from
     * the album grid. It decides artwork on track rows and is the first argument to
     * SearchApi.loadTracks.
     */
    private String browseType = "";
    private Resources resources = null;
    /**
     * True when radioItem is among the user's podcast favorites. It is set by loadFavoriteStatus,
     * flipped by the add and remove callbacks, and decides which heart action a tap runs.
     */
    private boolean isFavorite = false;
    private List<RadioItem> favoriteList = null;
    private View headerView = null;
    private ImageView headerImage = null, littleHeaderImage = null;
    private Button heartButton = null;
    private Button presetButton = null, playButton = null;
    private ExpendListView tracksListView = null;
    private AlbumGridAdapter albumsAdapter = null;
    private LinearLayout albumsLayout = null;
    private TextView albumsHeader = null;
    private TextView moreAlbumsButton = null;
    private ExpendGridView albumsGrid = null;
    /**
     * Results of the albums and tracks requests; a null or empty list keeps the matching section
     * hidden in updateAlbumViews.
     */
    private List<TiDalTracksBaseItem> otherAlbums = null;
    private List<TiDalTracksBaseItem> trackItems = null;
    private PodcastAdapter episodesAdapter = null;
    /**
     * Each shown list holds at most the first three items of the matching all list and backs the
     * on-page adapter, while the all lists are handed to the see-all page.
     */
    private List<RadioItem> shownEpisodes = new ArrayList<>();
    private List<RadioItem> shownSimilar = new ArrayList<>();
    private List<RadioItem> shownFamily = new ArrayList<>();
    private List<RadioItem> allEpisodes = new ArrayList<>();
    private List<RadioItem> allSimilar = new ArrayList<>();
    private List<RadioItem> allFamily = new ArrayList<>();
    private PodcastAdapter similarAdapter;
    private PodcastAdapter familyAdapter;

    /**
     * Must be called before the fragment's views are created. Setting totalRequests to 2 and
     * finishedRequests to 0 restarts the completion count, so any two counted completions reach
     * the threshold.
     */
    public void setRadioItem(RadioItem item, String genre) {
        radioItem = item;
        browseType = genre;
        totalRequests = 2;
        finishedRequests = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing here and unsubscribing in onDestroy ties the subscription to the fragment's
        // life, so the manager does not keep calling a destroyed fragment.
        AlbumInfoManager.getInstance().addObserver(this);
        activity = getActivity();
        radioNetManager = new RadioDataLoader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. When it is reused it is first
        // detached from its old parent, because Android throws when adding a view that already has
        // a parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_podcast_detail, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        }
        // These three run on every call, including when rootView is reused, so the views are
        // looked up again and the listeners are set again.
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Small header art: source images are disk-cached, and the shared placeholder is used both
        // while loading and on error.
        ImageLoadConfig config0 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images).build();
        GlideMgtUtil.loadStringRes(activity, littleHeaderImage, radioItem.albumArtURI, config0, null);
        // Placeholder shown until the blurred bitmap arrives. If loading fails, onError does
        // nothing and the placeholder stays.
        headerImage.setImageResource(R.drawable.global_images);
        // Same image URI, blurred with radius 8, used for the large background header.
        ImageLoadConfig config1 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setPlaceHolderResId(R.drawable.global_images).setErrorResId(R.drawable.global_images).setBlur(true).setRadius(8).build();
        GlideMgtUtil.loadBitmap(activity, radioItem.albumArtURI, config1, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                headerImage.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {
            }
        });
        // Starts three independent requests. Tracks and albums feed the shared completion counter,
        // while the favorites lookup only drives the heart icon.
        loadSearchResults();
        loadAlbums();
        loadFavoriteStatus();
    }

    private void loadAlbums() {
        // Looks up albums for the item's Singer_ID with 160x160 artwork, passing 0 and 50 as the
        // trailing numeric arguments; the results arrive in albumsCallback.
        SearchApi.getArtistItems("artists", "" + radioItem.Singer_ID, "160x160", "ALBUMS", 0, 50, albumsCallback);
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.content_header);
        // Header height is five-sevenths of the drawer width in integer math; for example, a width
        // of 700 gives 700*5/7 = 500.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 5 / 7));
        headerImage = (ImageView) rootView.findViewById(R.id.vcontent_header_img);
        littleHeaderImage = (ImageView) rootView.findViewById(R.id.little_header_img);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview_podcast);

        stationTitle = (TextView) rootView.findViewById(R.id.station_title);
        stationContent = (TextView) rootView.findViewById(R.id.station_content);

        locationText = (TextView) rootView.findViewById(R.id.text1);
        genresText = (TextView) rootView.findViewById(com.jaltalor.platform.R.id.text2);
        bitrateText = (TextView) rootView.findViewById(R.id.text3);

        episodesEmpty = (TextView) rootView.findViewById(R.id.empty_1);
        similarEmpty = (TextView) rootView.findViewById(R.id.empty_2);
        familyEmpty = (TextView) rootView.findViewById(R.id.empty_3);

        // radioItem must already be set, because these reads throw a NullPointerException if
        // setRadioItem was never called.
        stationTitle.setText((radioItem).title);
        stationContent.setText(radioItem.desc);

        seeAllEpisodes = (TextView) rootView.findViewById(R.id.see_all_1);
        seeAllSimilar = (TextView) rootView.findViewById(R.id.seeall2);
        seeAllFamily = (TextView) rootView.findViewById(R.id.seeall3);

        locationText.setText(radioItem.city + ", " + radioItem.country);
        genresText.setText(radioItem.get_genres_str());
        // A null or empty bitrate is shown as "0kbps".
        String bitrate_str = radioItem.bitrate;
        if (TextUtils.isEmpty(bitrate_str)) bitrate_str = "0";
        bitrateText.setText(bitrate_str + "kbps");

        episodesList = (ExpendListView) rootView.findViewById(R.id.listview_station1);
        similarList = (ExpendListView) rootView.findViewById(R.id.listview_station2);
        familyList = (ExpendListView) rootView.findViewById(R.id.listview_station3);
        contentLayout = (LinearLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);

        // The three list adapters share stationItemListener, so a row action in any section plays
        // through the same path.
        episodesAdapter = new PodcastAdapter(activity, 20);
        episodesList.setAdapter(episodesAdapter);
        similarAdapter = new PodcastAdapter(activity, 20);
        similarList.setAdapter(similarAdapter);
        familyAdapter = new PodcastAdapter(activity, 20);
        familyList.setAdapter(familyAdapter);

        episodesAdapter.setItemActionListener(stationItemListener);
        similarAdapter.setItemActionListener(stationItemListener);
        familyAdapter.setItemActionListener(stationItemListener);

        heartButton = (Button) rootView.findViewById(R.id.vheart);
        presetButton = (Button) rootView.findViewById(R.id.vpreset);
        playButton = (Button) rootView.findViewById(R.id.vplay);
        heartButton.setVisibility(View.VISIBLE);
        // This drawable is replaced in onActivityCreated, first by the placeholder and then by the
        // blurred art.
        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
        presetButton.setVisibility(View.VISIBLE);
        // The config flag can hide the preset button; INVISIBLE keeps its space in the row.
        if (AppConfig.hidePresetButton) {
            presetButton.setVisibility(View.INVISIBLE);
        }
        backButton = (Button) rootView.findViewById(R.id.vback);

        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        tabhostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabhostLayout.setVisibility(View.GONE);
        tracksListView = (ExpendListView) rootView.findViewById(R.id.vtracks);
        episodesHeader = (TextView) rootView.findViewById(R.id.grounp_tracks1);
        similarHeader = (TextView) rootView.findViewById(R.id.grounp_tracks2);
        familyHeader = (TextView) rootView.findViewById(R.id.grounp_tracks3);
        albumsLayout = (LinearLayout) rootView.findViewById(R.id.content_albums);
        albumsHeader = (TextView) rootView.findViewById(R.id.grounp_albums);
        moreAlbumsButton = (TextView) rootView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);
        albumsAdapter = new AlbumGridAdapter(getActivity(), "ALBUMS", 4);
        albumsGrid.setAdapter(albumsAdapter);

        // multilang
        albumsHeader.setText(SkinStrings.getString("radionet_Other_Albums").toUpperCase());
        // The albums section starts hidden; updateAlbumViews shows it only once other albums have
        // been stored.
        albumsLayout.setVisibility(View.GONE);
        // Section header texts come from SkinStrings keys, so the active skin strings decide the
        // wording.
        episodesHeader.setText(SkinStrings.getString("radionet_Albums"));
        similarHeader.setText(SkinStrings.getString("radionet_Similar_podcasts"));
        familyHeader.setText(SkinStrings.getString("radionet_Podcasts_in_Family"));
        seeAllEpisodes.setText(SkinStrings.getString("radionet_See_all__"));
        seeAllSimilar.setText(SkinStrings.getString("radionet_See_all__"));
        seeAllFamily.setText(SkinStrings.getString("radionet_See_all__"));
        episodesEmpty.setText(SkinStrings.getString("radionet_No_other_episodes_available"));
        similarEmpty.setText(SkinStrings.getString("radionet_No_podcasts_available_in_the_family_"));
        familyEmpty.setText(SkinStrings.getString("radionet_You_haven_t_added_any_podcasts_yet_"));
        titleText.setText((radioItem).title.toUpperCase());
        setEmptyText(rootView, SkinStrings.getString("radionet_No_Result"));
        showEmptyView(false);

        tracksAdapter = new TrackListAdapter(getActivity(), -1);
        // Case-insensitive match on "albums": album pages hide artwork on track rows, while every
        // other browse type, including the empty default, shows it.
        if (browseType.toUpperCase().equals("albums".toUpperCase())) {
            tracksAdapter.setShowArtwork(false);
        } else {
            tracksAdapter.setShowArtwork(true);
        }
        tracksListView.setAdapter(tracksAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to the page reloads all three lists into the
        // station listeners below.
        radioNetManager.loadEpisodes(radioItem.id, station1Listener);
        radioNetManager.loadSimilar(RadioNetCategories.PODCAST, radioItem.id, station2Listener);
        radioNetManager.loadFamily(radioItem.family, RadioNetTypes.FAMILY, station3Listener);
    }

    /**
     * Fills the episodes section. Success increments finishedRequests but does not check the
     * threshold; only the failure path can call updateAlbumViews from here.
     */
    RadioDataLoader.RadioNetCallback station1Listener = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int StartIndex, List<RadioItem> favoriteItemList) {
            finishedRequests++;
            if (handler == null) return;
            allEpisodes = favoriteItemList;
            if (favoriteItemList.size() > 3) {
                // subList is a view of the received list, so the shown rows are the same objects
                // as the first three of allEpisodes; for example, five episodes give a
                // shownEpisodes holding indices 0 to 2.
                shownEpisodes = favoriteItemList.subList(0, 3);
            } else {
                shownEpisodes = favoriteItemList;
            }

            // Each episode gets the podcast title as streamTitle. playStationItem and
            // isPlayingItem read streamTitle when an item is played or compared with what the
            // device plays.
            for (RadioItem item : allEpisodes) {
                item.streamTitle = radioItem.title;
            }

            episodesAdapter.setItems(shownEpisodes);
            episodesAdapter.notifyDataSetChanged();
            // With no items the see-all link becomes INVISIBLE and the empty text appears; with
            // any items it is the other way round.
            if (shownEpisodes.size() == 0) {
                seeAllEpisodes.setVisibility(View.INVISIBLE);
                episodesEmpty.setVisibility(View.VISIBLE);
            } else {
                seeAllEpisodes.setVisibility(View.VISIBLE);
                episodesEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageSuccess(String url, int StartIndex, int totalCount, List<RadioItem> favoriteItemList) {

        }

        // A failed request still counts as finished, so the album and track sections can still be
        // resolved once the threshold is met.
        @Override
        public void onFailure(Throwable error) {
            seeAllEpisodes.setVisibility(View.INVISIBLE);
            finishedRequests++;
            if (finishedRequests >= totalRequests) {
                updateAlbumViews();
            }
        }
    };

    /**
     * Same flow as the episodes listener, applied to similar podcasts, without the streamTitle
     * step.
     */
    RadioDataLoader.RadioNetCallback station2Listener = new RadioDataLoader.RadioNetCallback() {

        @Override
        public void onSuccess(String url, int StartIndex, List<RadioItem> favoriteItemList) {
            finishedRequests++;
            if (handler == null) return;
            allSimilar = favoriteItemList;
            if (favoriteItemList.size() > 3) {
                shownSimilar = favoriteItemList.subList(0, 3);
            } else {
                shownSimilar = favoriteItemList;
            }

            similarAdapter.setItems(shownSimilar);
            similarAdapter.notifyDataSetChanged();
            if (shownSimilar.size() == 0) {
                seeAllSimilar.setVisibility(View.INVISIBLE);
                similarEmpty.setVisibility(View.VISIBLE);
            } else {
                seeAllSimilar.setVisibility(View.VISIBLE);
                similarEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageSuccess(String url, int StartIndex, int totalCount, List<RadioItem> favoriteItemList) {

        }

        @Override
        public void onFailure(Throwable error) {
            seeAllSimilar.setVisibility(View.INVISIBLE);
            finishedRequests++;
            if (finishedRequests >= totalRequests) {
                updateAlbumViews();
            }
        }
    };

    /**
     * Family podcasts. Unlike the two listeners above, its success path leaves finishedRequests
     * unchanged; only its failure path is counted.
     */
    RadioDataLoader.RadioNetCallback station3Listener = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int StartIndex, List<RadioItem> favoriteItemList) {
            allFamily = favoriteItemList;
            if (favoriteItemList.size() > 3) {
                shownFamily = favoriteItemList.subList(0, 3);
            } else {
                shownFamily = favoriteItemList;
            }

            familyAdapter.setItems(shownFamily);
            familyAdapter.notifyDataSetChanged();
            if (shownFamily.size() == 0) {
                seeAllFamily.setVisibility(View.INVISIBLE);
                familyEmpty.setVisibility(View.VISIBLE);
            } else {
                seeAllFamily.setVisibility(View.VISIBLE);
                familyEmpty.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageSuccess(String url, int StartIndex, int totalCount, List<RadioItem> favoriteItemList) {

        }

        @Override
        public void onFailure(Throwable error) {
            seeAllFamily.setVisibility(View.INVISIBLE);
            finishedRequests++;
            if (finishedRequests >= totalRequests) {
                updateAlbumViews();
            }
        }
    };

    @Override
    public void setListeners() {

        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        heartButton.setOnClickListener(clickListener);
        moreAlbumsButton.setOnClickListener(clickListener);

        seeAllEpisodes.setOnClickListener(clickListener);
        seeAllSimilar.setOnClickListener(clickListener);
        seeAllFamily.setOnClickListener(clickListener);

        // Sets the first play icon from the device state before any list has loaded.
        this.refreshPlayStatus();

        episodesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // expands or collapses the episode row
                shownEpisodes.get(position).isCustomHeight = !shownEpisodes.get(position).isCustomHeight;
                // The flag is stored on the item, which is also in allEpisodes; the see-all
                // handler clears it before passing the list on.
                episodesAdapter.notifyDataSetChanged();
            }
        });
        similarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens another detail page for the tapped similar podcast; the family list below
                // does the same.
                openDetailAt(position, shownSimilar);
            }
        });
        familyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDetailAt(position, shownFamily);
            }
        });

        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the tapped album from otherAlbums; position indexes that list, which is
                // what albumsAdapter was given.
                openAlbumDetail(position);
            }
        });
        tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // playStationItem indexes a one-item list holding this podcast, so every row
                // plays index 0.
                playStationItem(0);
            }
        });
        tracksAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {

            @Override
            public void onTrackAction(int position, List<TiDalTracksBaseItem> tracklist) {
                // A null or empty list does nothing.
                if (tracklist == null)
                    return;
                if (tracklist.size() <= 0)
                    return;

                int size = tracklist.size();
                List<AlbumInfo> tracks = new ArrayList<>();

                // Items that fail conversion are dropped from the list handed to the options menu.
                for (int i = 0; i < size; i++) {
                    TiDalTracksBaseItem item = tracklist.get(i);
                    AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(item);
                    if (info != null) {
                        tracks.add(info);
                    }
                }
                // Loads the converted tracks and the tapped position into the base options menu,
                // sets which options are visible, then opens it anchored on the track list.
                showTrackList(tracks, position);
                setFirstOptionVisible(false);
                loadSongOptions();
                setOptionSixVisible(true);
                setOptionSevenVisible(true);
                setOptionFourVisible(true);
                showOptionsDialog(tracksListView);
            }
        });
    }

    /**
     * Builds a preset entry for the whole podcast and passes it to showPresetDialog. The album
     * list is one item converted from radioItem, the play URI serves as search URL, and metadata
     * comes from MetadataBuilder on the same converted item.
     */
    private void showPresetPopup(View parent) {

        List<RadioItem> tracklist = new ArrayList<>();
        tracklist.add(radioItem);
        if (tracklist.size() <= 0)
            return;
        List<AlbumInfo> tracks = new ArrayList<>();

        int size = tracklist.size();
        for (int i = 0; i < size; i++) {
            AlbumInfo info = RadioItem.covert2AlbumInfo(tracklist.get(i));
            if (info != null) {
                tracks.add(info);
            }
        }

        String search_id = "";
        if (radioItem instanceof RadioItem) {
            search_id = radioItem.uuid;
        } else {
            if (browseType.equals("albums")) {
                search_id = "" + radioItem.album_id;
            } else if (browseType.equals("ALBUMS") || browseType.equals("EPSANDSINGLES")
                    || browseType.equals("COMPILATIONS")) {
                search_id = "" + radioItem.song_id;
            } else {
                search_id = "" + radioItem.song_id;
            }
        }

        String metaData = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(RadioItem.covert2AlbumInfo(radioItem), true);
        PresetModeItem presetModeItem = new PresetModeItem();
        presetModeItem.activity = getActivity();
        presetModeItem.parent = parent;
        presetModeItem.search_id = 0;
        presetModeItem.searchUrl = radioItem.playUri;
        presetModeItem.title = (radioItem).title;
        presetModeItem.search_page = 0;
        presetModeItem.page_count = 0;
        presetModeItem.strImgUrl = radioItem.albumArtURI;
        presetModeItem.albumlist = tracks;
        presetModeItem.queueName = (radioItem).title;
        presetModeItem.sourceType = "RadioNet";
        // Escaped with PlayListXmlBuilder's XML escaper, so characters such as & in the URI do not
        // break the XML it is placed in.
        presetModeItem.Url = PlayListXmlBuilder.XmlEscaper.escape(radioItem.playUri);
        presetModeItem.Metadata = metaData;
        presetModeItem.isRadio = false;

        showPresetDialog(presetModeItem);
    }

    /**
     * Shows a loading dialog and schedules its dismissal after 15 seconds in case no callback
     * closes it; addFavoriteCallback normally closes it sooner. The request is keyed by
     * radioItem.id.
     */
    public void addToFavorites() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Add____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);

        showEmptyView(false);
        String uuid = "";
        if (browseType.equals("albums")) {
            uuid = "" + radioItem.song_id;
        } else {
            uuid = radioItem.uuid;
        }

        radioNetManager.addFavorite(activity, (radioItem).id, addFavoriteCallback);
    }

    /**
     * Same pattern as addToFavorites, with the delete text, the same 15-second fallback, and
     * removeFavoriteCallback receiving the result.
     */
    private void removeFromFavorites() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Deleting____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);

        showEmptyView(false);
        String uuid = "";
        if (browseType.equals("albums")) {
            uuid = "" + (radioItem).album_id;
            if (((radioItem).album_id == 0)) {
                uuid = "" + radioItem.song_id;
            }
        } else {
            uuid = radioItem.uuid;
        }

        radioNetManager.removeFavorite(activity, (radioItem).id, removeFavoriteCallback);
    }

    /**
     * Plays this podcast on the current device. The list holds only radioItem, so position must be
     * 0; any other value makes get throw.
     */
    private void playStationItem(int position) {

        List<RadioItem> tracklist = new ArrayList<>();
        tracklist.add(radioItem);
        if (tracklist.size() <= 0)
            return;
        // The play is recorded before the already-playing check. Tapping an item that is already
        // playing still records a play, and then only shows the center menu through
        // showTimedLoading(false).
        new RadioDataLoader().recordPlay(activity, radioItem, null);
        if (isPlayingItem(tracklist.get(position))) {
            showTimedLoading(false);
            return;
        }
        int size = tracklist.size();
        List<AlbumInfo> tracks = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            AlbumInfo info = RadioItem.covert2AlbumInfo(tracklist.get(i));
            if (info != null) {
                tracks.add(info);
            }
        }
        String search_id = "";
        if (radioItem instanceof RadioItem) {
            search_id = radioItem.uuid;
        } else {
            search_id = "" + radioItem.song_id;
        }

        SourceItemBase ple = new SourceItemBase();
        // For podcast items, the queue name and track title become the episode title in
        // streamTitle, and the artist becomes the podcast title. Other items use the plain title
        // as the queue name.
        if (radioItem.dataType.contains(RadioNetCategories.PODCAST)) {
            ple.Name = radioItem.streamTitle;
            tracks.get(position).artist = radioItem.title;
            tracks.get(position).title = radioItem.streamTitle;
            ple.Source = "RadioNet";
            ple.SearchUrl = radioItem.playUri;
            ple.isRadio = true;
        } else {
            ple.Name = radioItem.title;
            ple.Source = "RadioNet";
            ple.SearchUrl = radioItem.playUri;
            ple.isRadio = true;
        }

        // Login data is attached only while the fragment has an activity. A logged-in user is sent
        // with isLogin 1 and the stored username; anyone else gets isLogin 0.
        if (getActivity() != null) {

            String loginState = RadioNetLoginUtil.getLoginState(getActivity());
            HashMap<String, String> userMap = RadioNetLoginUtil.getAccount(getActivity());

            if (loginState.equals(RadioNetLoginState.LOGGED_IN)) {
                ple.isLogin = 1;
                ple.userID = userMap.get("username");
            } else {
                ple.isLogin = 0;
            }
        }

        // On success the play icon is refreshed; failures are ignored.
        PlaybackService.play(ple, tracks, position, new Object[]{
                new ServiceCallback() {
                    @Override
                    public void onSuccess(Map obj) {
                        refreshPlayStatus();
                    }

                    @Override
                    public void onFailure(Throwable error) {
                    }
                }
        });
        // Shows a loading dialog that closes itself after 3 seconds.
        showTimedLoading(true);
    }

    /**
     * A row action from any of the three adapters plays the tapped item through RadioDataManager
     * with the list the adapter passes. Both results are ignored.
     */
    PodcastAdapter.ItemActionListener stationItemListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int position, List<RadioItem> list) {
            RadioDataManager.getInstance(activity).play(list, position, new ServiceCallback() {
                @Override
                public void onFailure(Throwable error) {
                }

                @Override
                public void onSuccess(Map obj) {
                }
            });
        }
    };

    /**
     * Opens a new detail page for list[position] with browse type "playlists", then hides this
     * page instead of removing it. Calling setRadioItem on the new page also resets the shared
     * static counters.
     */
    private void openDetailAt(int position, List<RadioItem> list) {
        FragPodcastDetail f = new FragPodcastDetail();
        RadioItem item = list.get(position);
        f.setRadioItem(item, "playlists");
        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, f, true);
        FragmentSwitcher.hideFragment(getActivity(), FragPodcastDetail.this);
    }

    /**
     * Opens a detail page for a grid album. The album's song_id is copied into album_id on the
     * list element itself, then RadioItem.fromAlbum wraps it with browse type "albums". Unlike
     * openDetailAt, this page is not hidden here.
     */
    private void openAlbumDetail(int position) {
        FragPodcastDetail iTunesDetail = new FragPodcastDetail();
        TiDalTracksBaseItem trackBase = new TiDalTracksBaseItem();
        trackBase = otherAlbums.get(position);
        trackBase.album_id = trackBase.song_id;
        iTunesDetail.setRadioItem(RadioItem.fromAlbum(trackBase), "albums");

        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, iTunesDetail, true);
    }

    /**
     * One listener for the header buttons and the see-all links, chosen by identity comparison
     * with the stored views.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain searchMain = new FragSearchMain();
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, searchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragPodcastDetail.this);
            } else if (v == playButton) {
                togglePlayback();
            } else if (v == presetButton) {
                showPresetPopup(v);
            } else if (v == heartButton) {
                // isFavorite chooses between delete and add; the callbacks flip it only on
                // success.
                if (isFavorite) {
                    removeFromFavorites();
                } else {
                    addToFavorites();
                }
            } else if (v == moreAlbumsButton) {
                // Hands over the full otherAlbums list together with the current browse type.
                FragTabOtherAlbumsMoreInfo otherInfo = new FragTabOtherAlbumsMoreInfo();
                otherInfo.setData(otherAlbums, browseType);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, otherInfo, true);
            } else if (v == seeAllEpisodes) {
                FragEditorsPicksAll fragEditorsPicksAll = new FragEditorsPicksAll();

                // Clears expanded rows so the see-all page starts collapsed.
                for (RadioItem item : allEpisodes) {
                    item.isCustomHeight = false;
                }
                fragEditorsPicksAll.setData(allEpisodes, (radioItem).title, RadioNetCategories.TYPE_EPISODE);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, fragEditorsPicksAll, true);
                FragmentSwitcher.hideFragment(getActivity(), FragPodcastDetail.this);

            } else if (v == seeAllSimilar) {

                FragEditorsPicksAll fragEditorsPicksAll = new FragEditorsPicksAll();
                fragEditorsPicksAll.setData(allSimilar, SkinStrings.getString("radionet_Similar_podcasts"), RadioNetCategories.PODCAST);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, fragEditorsPicksAll, true);
                FragmentSwitcher.hideFragment(getActivity(), FragPodcastDetail.this);

            } else if (v == seeAllFamily) {
                FragEditorsPicksAll fragEditorsPicksAll = new FragEditorsPicksAll();
                fragEditorsPicksAll.setData(allFamily, SkinStrings.getString("radionet_Podcasts_in_Family"), RadioNetCategories.PODCAST);
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, fragEditorsPicksAll, true);
                FragmentSwitcher.hideFragment(getActivity(), FragPodcastDetail.this);

            }
        }

    };

    /**
     * Does nothing without a current device. When the device is playing this podcast, the DLNA
     * status steps STOPPED to PLAYING, PLAYING to PAUSED_PLAYBACK and PAUSED_PLAYBACK to PLAYING;
     * any other status sends no command and is written back unchanged. Otherwise playback of the
     * podcast starts.
     */
    private void togglePlayback() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt extInfo = deviceItem.devInfoExt;
        if (isPlayingItem(radioItem)) {
            String status = extInfo.getDlnaPlayStatus();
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
            // The new status is stored locally at once, so the icon matches before the device
            // reports its next state.
            extInfo.setDlnaPlayStatusByLocal(status);
            updatePlayButton(status);
        } else {
            playStationItem(0);
        }
    }

    /**
     * Posted through handler, so it runs on the looper of the thread that created the fragment.
     * STOPPED and PAUSED_PLAYBACK share one drawable and PLAYING uses another; any other status
     * leaves the background as it was.
     */
    private void updatePlayButton(final String status) {
        handler.post(new Runnable() {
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
     * Without a current device nothing changes. If the device is playing something else, the icon
     * shows the STOPPED state.
     */
    public void refreshPlayStatus() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return;
        DeviceInfoExt extInfo = deviceItem.devInfoExt;
        if (isPlayingItem(radioItem)) {
            updatePlayButton(extInfo.getDlnaPlayStatus());
        } else {
            updatePlayButton("STOPPED");
        }
    }

    @Override
    public void initData() {
        initExtra();
    }

    private void initExtra() {
    }

    /**
     * Shows or hides the album grid and the track list from the stored results; reload_albums and
     * reload_tracks are true when the matching list is null or empty. With both empty it only
     * closes the loading dialog, and the sections keep their current visibility.
     */
    private void updateAlbumViews() {
        boolean reload_albums = this.otherAlbums == null || this.otherAlbums.size() == 0;
        boolean reload_tracks = trackItems == null || trackItems.size() == 0;

        if (reload_albums && reload_tracks) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }
        if (handler == null)
            return;
        final boolean bReloadAlbums = reload_albums;
        final boolean bReloadTracks = reload_tracks;
        // The visibility work is posted, because callers include request callbacks and observer
        // messages.
        handler.post(new Runnable() {
            public void run() {
                if (bReloadAlbums) {
                    albumsLayout.setVisibility(View.GONE);
                } else {
                    albumsLayout.setVisibility(View.VISIBLE);
                    albumsAdapter.setData(otherAlbums);
                    albumsAdapter.notifyDataSetChanged();
                }
                if (bReloadTracks) {
                    tracksListView.setVisibility(View.GONE);
                } else {
                    tracksListView.setVisibility(View.VISIBLE);
                    tracksAdapter.setTracks(trackItems);
                    tracksAdapter.notifyDataSetChanged();
                    // Refreshing after the tracks are bound keeps the play icon in step with the
                    // device.
                    refreshPlayStatus();
                }
            }
        });
    }

    /**
     * Loads the user's podcast favorites and marks this podcast when its id is among them.
     * Failures and page results leave isFavorite and the icon unchanged.
     */
    private void loadFavoriteStatus() {
        radioNetManager.loadFavorites(activity, RadioNetCategories.PODCAST, new RadioDataLoader.RadioNetCallback() {
            @Override
            public void onSuccess(String url, int StartIndex, List<RadioItem> favoriteItemList) {
                isFavorite = isInFavorites(favoriteItemList);
                updateHeartIcon();
            }

            @Override
            public void onPageSuccess(String url, int StartIndex, int totalCount, List<RadioItem> favoriteItemList) {

            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * Stores the received list in favoriteList and returns false for null. Otherwise it scans for
     * an item whose id equals radioItem.id; for example, ids [a, b] with radioItem.id b returns
     * true at index 1. radioItem.id must not be null, since equals is called on it.
     */
    private boolean isInFavorites(List<RadioItem> items) {
        favoriteList = items;
        if(items==null)return false;
        int size = favoriteList.size();
        for (int i = 0; i < size; i++) {
            RadioItem track = favoriteList.get(i);
            if ((radioItem).id.equals(track.id))
                return true;
        }
        return false;
    }

    /**
     * The icon change is posted, because this runs from a request callback.
     */
    private void updateHeartIcon() {
        if (handler == null) return;
        handler.post(new Runnable() {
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
     * Requests the tracks for this item with 320x320 artwork, using the browse type, the item's
     * uuid, startIndex and radioItem.track; the answer goes to tracksCallback. The loading dialog
     * gets a 20-second fallback dismissal, and the track or album callbacks close it sooner once
     * the threshold is met.
     */
    private void loadSearchResults() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Searching"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        showEmptyView(false);
        String search_id = "";
        Object hh = radioItem;
        if (hh instanceof RadioItem) {
            search_id = (radioItem).uuid;
        } else {
            search_id = "" + radioItem.song_id;
        }

        SearchApi.loadTracks(browseType, "320x320", search_id, startIndex, radioItem.track, tracksCallback);
    }

    /**
     * Requires both a title match between the device's current album info and the item's
     * streamTitle, and the same play URI. No current device means false.
     */
    private boolean isPlayingItem(RadioItem item) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) return false;
        DeviceInfoExt extInfo = deviceItem.devInfoExt;
        return extInfo.albumInfo.title.equals(item.streamTitle) && extInfo.albumInfo.playUri.equals(item.playUri);
    }

    /**
     * Needs the host to be MusicContentPagersActivity because of the cast. The center menu is
     * shown in both cases; only true opens the loading dialog, which closes after 3 seconds.
     */
    @Override
    public void showTimedLoading(boolean b) {
        MusicContentPagersActivity mainAct = (MusicContentPagersActivity) getActivity();
        mainAct.setCenterMenuVisible(true);
        if (b) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
        }

    }

    /**
     * Observer entry point; super.update runs first so the base class handles the message too.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            // A fragment-hide message rebuilds the album and track sections from the stored
            // results.
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                updateAlbumViews();
            }
        }
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            if (msg.getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                // java.util.Observable delivers notifications on the thread that called
                // notifyObservers, so the view work is moved to the UI thread. The three adapters
                // redraw their rows against the new play status.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayStatus();
                        episodesAdapter.notifyDataSetChanged();
                        similarAdapter.notifyDataSetChanged();
                        familyAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Results may arrive off the UI thread, so the UI work is posted. Success flips isFavorite,
     * sets the heart to select_icon_heart, closes the dialog, shows a toast and calls
     * FragTiDalMain.setRefreshModes. Failure only closes the dialog and shows a failure toast.
     */
    private TidalActionCallback removeFavoriteCallback = new TidalActionCallback() {
        @Override
        public void onSuccess(String json) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.select_icon_heart);
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Delete_Success"));
                    FragTiDalMain.setRefreshModes();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Delete_Failed"));
                }
            });
        }
    };

    /**
     * Mirrors removeFavoriteCallback; on success the heart gets the selected favorite drawable and
     * an added toast is shown.
     */
    private TidalActionCallback addFavoriteCallback = new TidalActionCallback() {
        @Override
        public void onSuccess(String json) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Added_Successfully"));
                    FragTiDalMain.setRefreshModes();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Add_Failedy"));
                }
            });
        }
    };

    /**
     * Stores the tracks and counts the request. For example, after setRadioItem the counters are 2
     * and 0. If albums finish first the count becomes 1 and nothing is shown; tracks then make it
     * 2, so the dialog closes and updateAlbumViews runs. Any other counted completion that came
     * earlier also adds to the count.
     */
    TidalTracksCallback tracksCallback = new TidalTracksCallback() {

        @Override
        public void onSuccess(String url, int StartIndex, List<TiDalTracksBaseItem> favoriteItemList) {
            finishedRequests++;
            if (handler == null)
                return;
            trackItems = favoriteItemList;

            if (finishedRequests >= totalRequests) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                updateAlbumViews();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            finishedRequests++;
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            // The threshold check is posted to the handler thread. A null tracksAdapter there
            // means the views were never built, so nothing is touched.
            handler.post(new Runnable() {
                public void run() {
                    if (tracksAdapter == null) {
                        return;
                    }
                    if (finishedRequests >= totalRequests) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        updateAlbumViews();
                    }
                }
            });
        }
    };

    /**
     * Stores the artist's albums minus the one this page shows, then counts the request against
     * the same threshold as tracksCallback.
     */
    TidalTracksCallback albumsCallback = new TidalTracksCallback() {

        @Override
        public void onSuccess(String url, int StartIndex, List<TiDalTracksBaseItem> favoriteItemList) {
            finishedRequests++;
            if (handler == null)
                return;

            // drop the album of the current item from the other albums
            if (favoriteItemList != null) {
                // Each visited album gets album_id from song_id, and the first whose id equals
                // radioItem.album_id is removed. The loop stops right after, so it never walks the
                // shifted list; for example, ids [5, 9, 12] with album_id 9 leave [5, 12], and 12
                // keeps its previous album_id.
                for (int j = 0; j < favoriteItemList.size(); j++) {
                    TiDalTracksBaseItem it = favoriteItemList.get(j);
                    it.album_id = it.song_id;
                    if (it.album_id == radioItem.album_id) {
                        favoriteItemList.remove(it);
                        break;
                    }
                }
            }

            // A null result stays null, and updateAlbumViews then treats the albums as empty.
            otherAlbums = favoriteItemList;
            if (finishedRequests >= totalRequests) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                updateAlbumViews();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            finishedRequests++;
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            // Same posted threshold check as the tracks failure path, so either failure can finish
            // the count.
            handler.post(new Runnable() {
                public void run() {
                    if (tracksAdapter == null) {
                        return;
                    }
                    if (finishedRequests >= totalRequests) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        updateAlbumViews();
                    }
                }
            });
        }
    };
}
