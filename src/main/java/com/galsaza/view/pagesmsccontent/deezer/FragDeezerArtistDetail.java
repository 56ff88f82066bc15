/*
 * Shows a Deezer artist page: a header with the artist picture and a mix button, and three
 * sections for top tracks, albums and similar artists, each previewing a few items with a see-all
 * button. setArtist must be called before the view is created, since the title is read from it
 * then. onResume requests the artist detail by url through DeezerApi, and onArtistLoaded sorts the
 * returned child entries by id into tracks, albums, related artists and mix. Each of these goes to
 * a loader that stores it and posts a delayed show step to fill its adapter. Track and mix clicks
 * build a SourceItemBase that either starts playback or, in alarm mode, becomes the alarm source,
 * while grid clicks and see-all buttons push new fragments into R.id.vfrag. The more button and a
 * track long-press open an options dialog, whose favorite state is refreshed by a second request.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.views.view.images.roundimage.RoundImageView;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.AlbumGridAdapter;
import com.galsaza.adapter.deezer.ArtistGridAdapter;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerArtistDetail extends FragDeezerBase {

    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private RelativeLayout artistHeaderLayout = null;
    private ImageView trackImage = null;
    private RoundImageView artistImage = null;
    private Button artistMixButton = null;
    /**
     * The albums child entry, kept so the albums see-all button can hand the full list to
     * FragDeezerAlbums; it stays null until onArtistLoaded finds an albums entry.
     */
    private DeezerEntry albumsData = null;
    private LinearLayout albumsGenreLayout = null;
    private Button albumsSeeAllButton = null;
    private TextView albumsTitle = null;
    private ExpendGridView albumsGrid = null;
    private AlbumGridAdapter albumsAdapter = null;
    private TextView emptyAlbums = null;
    private DeezerEntry artistsData = null;
    private LinearLayout artistsGenreLayout = null;
    private Button artistsSeeAllButton = null;
    private TextView artistsTitle = null;
    private ExpendGridView artistsGrid = null;
    private ArtistGridAdapter artistsAdapter = null;
    private TextView emptySimilar = null;
    private DeezerEntry tracksData = null;
    private LinearLayout  tracksGenreLayout = null;
    private Button tracksSeeAllButton = null;
    private TextView tracksTitle = null;
    private ExpendListView tracksList = null;
    private ItemListAdapter tracksAdapter = null;
    private TextView emptyTracks = null;

    /**
     * Child entry whose id matched the artist-colon-number pattern; while it is null the mix
     * button is hidden and its click does nothing.
     */
    private DeezerEntry mixData = null;
    /**
     * The artist being shown; set by setArtist before display and replaced by the fully loaded
     * entry in onArtistLoaded, whose url the retry path and the favorite check reuse.
     */
    private DeezerEntry artistData = null;

    /**
     * Ignores null, and keeps the current entry when the new one has the same url so data already
     * loaded on it survives; the current entry's url must not be null for this comparison.
     */
    public void setArtist(DeezerEntry artist) {
        if (artist == null)
            return;

        if (artistData != null && artistData.url.equals(artist.url))
            return;

        artistData = artist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once, so when the fragment returns from the back stack the
        // existing rootView and its already filled sections are reused instead of being rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_deezer_artist_detail, null);

            initViews();
            bindListeners();
            // initData is empty, so all loading happens in onResume instead.
            initData();
        }

        return rootView;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initViews() {
        headerView=rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        titleView=(TextView)rootView.findViewById(R.id.vtitle);
        // Reads the title at creation time, so a later setArtist does not change it; with no
        // artist set the title is an empty string.
        titleView.setText(((artistData == null) ? "" : artistData.title).toUpperCase());
        titleView.setFocusable(true);
        titleView.setFocusableInTouchMode(true);
        backButton=(Button)rootView.findViewById(R.id.vback);
        moreButton=(Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        artistHeaderLayout = (RelativeLayout)rootView.findViewById(R.id.artist_header_layout);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)artistHeaderLayout.getLayoutParams();
        // The header is made exactly as tall as WAApplication.instance.menuDrawerWidth, whatever
        // its layout height was.
        layoutParams.height = WAApplication.instance.menuDrawerWidth;
        artistHeaderLayout.setLayoutParams(layoutParams);

        trackImage = (ImageView)rootView.findViewById(R.id.track_image);
        artistImage = (RoundImageView)rootView.findViewById(R.id.artist_image);

        artistMixButton = (Button)rootView.findViewById(R.id.artist_mix);
        artistMixButton.setText(SkinStrings.getDefaultString("deezer_Artist_Mix"));

        tracksGenreLayout = (LinearLayout)rootView.findViewById(R.id.layout_genre_tracks);
        // Each section starts hidden and only becomes visible when its show method runs after data
        // has arrived.
        tracksGenreLayout.setVisibility(View.GONE);

        tracksSeeAllButton = (Button)rootView.findViewById(R.id.btn_tracks);
        tracksSeeAllButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all") + " >");
        tracksTitle = (TextView)rootView.findViewById(R.id.txt_tracks);
        tracksTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Tracks"));

        tracksList = (ExpendListView)rootView.findViewById(R.id.vlist_tracks);
        tracksList.setDivider(null);
        tracksList.setFocusable(false);
        emptyTracks = (TextView)rootView.findViewById(R.id.empty_tracks);
        emptyTracks.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_tracks_are_currently_available_"));
        tracksAdapter = new ItemListAdapter(this);
        // The track preview is capped at 10 rows, while the album and artist grids are capped at 4
        // items, that is two rows of two columns.
        tracksAdapter.setMaxCount(10);
        tracksList.setAdapter(tracksAdapter);

        albumsGenreLayout = (LinearLayout)rootView.findViewById(R.id.layout_genre_albums);
        albumsGenreLayout.setVisibility(View.GONE);

        emptyAlbums = (TextView)rootView.findViewById(R.id.empty_albums);
        emptyAlbums.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_albums_are_currently_available_"));
        albumsSeeAllButton = (Button)rootView.findViewById(R.id.btn_albums);
        albumsSeeAllButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all") + " >");
        albumsTitle = (TextView)rootView.findViewById(R.id.txt_albums);
        albumsTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums"));

        albumsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_albums);
        albumsGrid.setFocusable(false);
        albumsGrid.setNumColumns(2);
        albumsGrid.setHorizontalSpacing(DeezerConfig.gridSpacing);
        albumsGrid.setVerticalSpacing(0);
        albumsGrid.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);
        albumsAdapter = new AlbumGridAdapter(this);
        albumsAdapter.setMaxCount(4);
        albumsGrid.setAdapter(albumsAdapter);

        artistsGenreLayout = (LinearLayout)rootView.findViewById(R.id.layout_genre_artists);
        artistsGenreLayout.setVisibility(View.GONE);

        emptySimilar = (TextView)rootView.findViewById(R.id.empty_similar);
        emptySimilar.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_similar_artists_are_available_"));
        artistsSeeAllButton = (Button)rootView.findViewById(R.id.btn_artists);
        artistsSeeAllButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all") + " >");

        artistsTitle = (TextView)rootView.findViewById(R.id.txt_artists);
        artistsTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Similar_Artists"));

        artistsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_artists);
        artistsGrid.setFocusable(false);
        artistsGrid.setNumColumns(2);
        artistsGrid.setVerticalSpacing(0);
        artistsGrid.setHorizontalSpacing(DeezerConfig.gridSpacing);
        artistsGrid.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);
        artistsAdapter = new ArtistGridAdapter(this);
        artistsAdapter.setMaxCount(4);
        artistsGrid.setAdapter(artistsAdapter);
    }

    private void loadArtistImage(DeezerEntry artist) {
        // Builds the image url from the artist's picture field through DeezerEntry.getImageUrl and
        // hands it to loadImage for the round artist image.
        if (artist == null) return;

        loadImage(artistImage, DeezerEntry.getImageUrl(artist.picture));
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        artistMixButton.setOnClickListener(clickListener);
        // Runs after every layout pass, not only the first, and sets a negative top margin of half
        // the button's measured height; for example a 60 px tall button gets a topMargin of -30.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Lets the mix button overlap the bottom edge of the header by half its height
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)artistMixButton.getLayoutParams();
                layoutParams.topMargin = 0 - artistMixButton.getHeight() / 2;
                artistMixButton.setLayoutParams(layoutParams);
            }
        });

        tracksSeeAllButton.setOnClickListener(clickListener);
        tracksAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> tracks) {
                // Null rows are skipped; tracks is assumed non-null here, unlike in the long-click
                // handler.
                if (tracks.get(position) == null)
                    return;

                DeezerEntry track = tracks.get(position);
                // A track without a stream url cannot be played, so the user gets a toast instead.
                if (track.streamUrl == null) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
                    return;
                }

                // The source describes the whole top-track list by its url and title rather than
                // the single track; the tapped position then selects the track within that list.
                SourceItemBase sourceItem = new SourceItemBase();
                sourceItem.Name = tracksData.title;
                sourceItem.Source = "Deezer";
                sourceItem.SearchUrl = tracksData.url;

                // Ten empty AlbumInfo objects go along with the source, the same count as the
                // ten-row preview cap.
                List<AlbumInfo> musicListItems = new ArrayList<AlbumInfo>();
                for (int i = 0; i < 10; i++) {
                    musicListItems.add(new AlbumInfo());
                }
                // isLogin is 1 only when user info exists and its msg equals "Auto_Define"; in
                // every other case, including no logged-in user, it is 0.
                if (AccountManager.getInstance().getUserInfo() != null) {
                    sourceItem.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                        sourceItem.isLogin = 1;
                    } else {
                        sourceItem.isLogin = 0;
                    }
                } else {
                    sourceItem.isLogin = 0;
                }
                sourceItem.sourceVersion = "1.0";

                if (alarmMode) {
                    // LastPlayIndex is one-based, so tapping the third row (position 2) stores
                    // "3"; the alarm source also gets a single placeholder AlbumInfo rather than
                    // the ten.
                    sourceItem.LastPlayIndex = "" + (position + 1);
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), sourceItem, Arrays.asList(new AlbumInfo()));
                    return;
                } else {
                    PlaybackService.playSource(sourceItem, musicListItems, position);
                    // Playback starts at the tapped position within the list source, and a loading
                    // indicator stays up while it starts.
                    showLoading(true);
                }
            }
        });
        tracksAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> tracks) {
                // A long press opens the options menu for just this track: it is converted into a
                // one-item song list, the open-artist and open-album items are shown, the track's
                // own actions set the menu, and its favorite status is fetched.
                if (tracks == null || tracks.get(position) == null)
                    return;

                DeezerEntry track = tracks.get(position);

                List<AlbumInfo> songs = Arrays.asList(new AlbumInfo[] {DeezerAlbumInfo.convert(track)});
                showTrackList(songs, 0);
                setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                updateMenuItems(track.actions);
                fetchFavoriteStatus(tracks, position);
                // A track that cannot be streamed still shows the queue-next item, but disabled;
                // playable tracks let updateQueueButton decide its state.
                if (track.streamUrl == null) {
                    setItemsVisible(true, new int[] {MENU_QUEUE_NEXT});
                    setItemEnabled(MENU_QUEUE_NEXT, false);
                } else {
                    updateQueueButton();
                }
                showOptionsDialog(rootView);
            }
        });

        albumsSeeAllButton.setOnClickListener(clickListener);
        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The grid position indexes straight into the adapter's data list, which holds at
                // most the four previewed albums.
                DeezerEntry album = albumsAdapter.getData().get(position);

                FragDeezerAlbumDetail fragmentAlbum = new FragDeezerAlbumDetail();
                fragmentAlbum.setAlbum(album);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragmentAlbum, true);
            }
        });

        artistsSeeAllButton.setOnClickListener(clickListener);
        artistsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                DeezerEntry artist = artistsAdapter.getData().get(position);

                // A new instance of this same fragment is pushed for the similar artist, so artist
                // pages can nest on the back stack and back returns to this one.
                FragDeezerArtistDetail fragArtist = new FragDeezerArtistDetail();
                fragArtist.setArtist(artist);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragArtist, true);
            }
        });
    }

    /**
     * One listener is shared by the back, more, mix and see-all buttons and picks its branch by
     * comparing the clicked view's identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (view == moreButton) {
                // The more button does not flip the favorite directly; toggleFavorite opens an
                // options dialog for the artist.
                toggleFavorite(artistData);
            } else if (view == artistMixButton) {
                if (mixData == null) return;

                SourceItemBase sourceItem = new SourceItemBase();
                sourceItem.Name = artistData.title;
                sourceItem.Source = "Deezer";
                // The mix source takes its name from the artist title and its search url from the
                // mix entry; it plays from index 0 with a single placeholder AlbumInfo, or stores
                // "1" as the one-based alarm index.
                sourceItem.SearchUrl = mixData.url;

                if (AccountManager.getInstance().getUserInfo() != null) {
                    sourceItem.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                        sourceItem.isLogin = 1;
                    } else {
                        sourceItem.isLogin = 0;
                    }
                } else {
                    sourceItem.isLogin = 0;
                }
                sourceItem.sourceVersion = "1.0";

                if (alarmMode) {
                    sourceItem.LastPlayIndex = "1";
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), sourceItem, Arrays.asList(new AlbumInfo()));
                    return;
                } else {
                    PlaybackService.playSource(sourceItem, Arrays.asList(new AlbumInfo()), 0);
                    showLoading(true);
                }
            } else if (view == tracksSeeAllButton) {
                // Each see-all button hands the section entry saved by its loader to a new
                // full-list fragment with its header shown and an upper-cased title.
                FragDeezerRecommandationTracks fragTracks = new FragDeezerRecommandationTracks();
                fragTracks.setShowHeader(true);
                fragTracks.setTitle(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Tracks").toUpperCase());
                fragTracks.setCurrentEntry(tracksData);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragTracks, true);
            } else if (view == albumsSeeAllButton) {
                FragDeezerAlbums fragAlbums = new FragDeezerAlbums();
                fragAlbums.setHeaderVisible(true);
                fragAlbums.setTitle(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums").toUpperCase());
                fragAlbums.setAlbumEntry(albumsData);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragAlbums, true);
            } else if (view == artistsSeeAllButton) {
                FragDeezerArtists fragArtists = new FragDeezerArtists();
                fragArtists.setHeaderVisible(true);
                fragArtists.setTitle(SkinStrings.getString(WAApplication.instance, 0, "deezer_Similar_Artists").toUpperCase());
                fragArtists.setArtistEntry(artistsData);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fragArtists, true);
            }
        }
    };

    /**
     * Created on the first resume and then reused; onResume resets its retry counter before each
     * new request.
     */
    ArtistDetailCallback detailCallback = null;

    @Override
    public void onResume() {
        super.onResume();

        if (artistData == null)
            return;

        loadArtistImage(artistData);

        // An artist that already carries child items needs no request, for example when returning
        // from a pushed fragment.
        if (artistData.data != null &&
            artistData.data.items != null &&
            artistData.data.items.size() != 0)
            return;

        String url = artistData.url;

        // An empty url means nothing can be requested, so no loading indicator is shown.
        if (url.isEmpty()) return;

        if (detailCallback == null) {
            detailCallback = new ArtistDetailCallback();
        }
        detailCallback.retryCount = 0;

        // The loading indicator times out after 15 seconds (15 * 1000 ms) even if no response
        // arrives.
        showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15 * 1000L);

        // The entry returned by request is processed at once, while the callback handles the
        // asynchronous result; with isShowingLoading true, a null return leaves the indicator up
        // for the callback or the timeout to close.
        DeezerEntry artist = DeezerApi.request(url, detailCallback);
        onArtistLoaded(artist, true);
    }

    /**
     * Receives the asynchronous artist detail; a null result is ignored, so the loading indicator
     * is then closed only by its timeout.
     */
    class ArtistDetailCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry artist) {
            if (artist == null)
                return;

            retryCount = 0;

            onArtistLoaded(artist, false);
        }

        @Override
        public void onFailure(Throwable error) {
            // Counts consecutive failures: the first three each re-request artistData.url, giving
            // up to four attempts in all, and the fourth failure closes the loading dialog, logs,
            // and calls loginDeezer with no callback.
            retryCount++;

            if (retryCount <= 3) {
                DeezerApi.request(artistData.url, this);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.AppLogger.log("APP-UI", "Deezer FragDeezerArtistDetail中获取artistDetail失败超过3次");
                 FragDeezerArtistDetail.this.loginDeezer((LoginCallback) null);
            }
        }
    }

    /**
     * Closes the loading dialog on every path except a null artist while the caller is still
     * relying on the indicator; an artist without child items is ignored and leaves artistData
     * unchanged.
     */
    private void onArtistLoaded(DeezerEntry artist, boolean isShowingLoading) {
        if (artist == null) {
            if (!isShowingLoading)
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }

        if (artist.data == null ||
            artist.data.items == null ||
            artist.data.items.size() == 0) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }

        artistData = artist;
        // The image is loaded again here because the returned entry may carry a picture that the
        // entry passed to setArtist did not have.
        loadArtistImage(artistData);

        List<DeezerEntry> entries = artist.data.items;
        for (int i = 0; i < entries.size(); i++) {
            DeezerEntry entry = entries.get(i);
            if (entry == null) continue;

            // Ids are lower-cased and matched against patterns containing
            // "artist.<digits>.tracks", ".albums", ".related" or "artist:<digits>"; the first
            // matching branch wins and entries that match none are ignored, so "artist.42.tracks"
            // goes only to loadTracks.
            if (entry.id.toLowerCase().matches(".*[a][r][t][i][s][t][.][0-9]+[.][t][r][a][c][k][s].*")) {
                loadTracks(entry);
            } else if (entry.id.toLowerCase().matches(".*[a][r][t][i][s][t][.][0-9]+[.][a][l][b][u][m][s].*")) {
                loadAlbums(entry);
            } else if (entry.id.toLowerCase().matches(".*[a][r][t][i][s][t][.][0-9]+[.][r][e][l][a][t][e][d].*")) {
                loadArtists(entry);
            } else if (entry.id.toLowerCase().matches(".*[a][r][t][i][s][t][:][0-9]+.*")) {
                setMixData(entry);
            }
        }

        // The mix button stays hidden whenever the loaded items held no entry matching the mix
        // pattern and none was set earlier.
        if (mixData == null) {
            artistMixButton.setVisibility(View.GONE);
        } else {
            artistMixButton.setVisibility(View.VISIBLE);
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    private void loadTracks(DeezerEntry entry) {
        if (entry == null)
            return;

        tracksData = entry;
        if (entry.data != null &&
            entry.data.items != null &&
            entry.data.items.size() > 0) {
            // The first top track's picture becomes the header backdrop as soon as the entry
            // arrives, before the delayed list fill.
            loadTrackImage(entry.data.items.get(0));
        }

        // The list is filled after 300 ms, while albums and similar artists wait 500 ms, so the
        // sections appear one after another rather than all at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTracks(entry, true);
            }
        }, 300L);
    }

    private synchronized void showTracks(DeezerEntry entry, boolean all) {
        if (entry == null) {
            return;
        }

        // See-all is shown only when the section has at least one item; otherwise it becomes
        // INVISIBLE, keeping its space, the adapter is cleared and the empty text shows, and for
        // tracks the header image also falls back to a default drawable.
        boolean willEnableSeeAll = (entry.data != null && entry.data.items != null && entry.data.items.size() > 0);

        tracksGenreLayout.setVisibility(View.VISIBLE);

        if (willEnableSeeAll) {
            tracksSeeAllButton.setVisibility(View.VISIBLE);
            tracksAdapter.setData(entry.data.items);
            emptyTracks.setVisibility(View.GONE);
        } else {
            tracksSeeAllButton.setVisibility(View.INVISIBLE);
            trackImage.setBackgroundResource(R.drawable.defaultrahpsodyartwork_deezer_002);
            tracksAdapter.setData((List<DeezerEntry>) null);
            emptyTracks.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns without a change when the track has no picture, so trackImage keeps whatever it
     * already shows.
     */
    private void loadTrackImage(DeezerEntry track) {
        if (track == null ||
            track.picture == null ||
            track.picture.length() == 0) {
            return;
        }

        loadImage(trackImage, DeezerEntry.getImageUrl(track.picture));
    }

    private void loadAlbums(DeezerEntry entry) {
        if (entry == null)
            return;

        albumsData = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAlbums(entry, true);
            }
        }, 500L);
    }

    private synchronized void showAlbums(DeezerEntry entry, boolean all) {
        if (entry == null) {
            return;
        }

        // Same rule as for tracks: at least one album enables see-all and fills up to four grid
        // cells, and zero albums shows the empty text.
        boolean willEnableSeeAll = (entry.data != null && entry.data.items != null && entry.data.items.size() > 0);

        albumsGenreLayout.setVisibility(View.VISIBLE);

        if (willEnableSeeAll) {
            albumsSeeAllButton.setVisibility(View.VISIBLE);
            albumsAdapter.setData(entry.data.items);
            emptyAlbums.setVisibility(View.GONE);
        } else {
            albumsSeeAllButton.setVisibility(View.INVISIBLE);
            albumsAdapter.setData((List<DeezerEntry>) null);
            emptyAlbums.setVisibility(View.VISIBLE);
        }
    }

    private void loadArtists(DeezerEntry entry) {
        if (entry == null)
            return;

        // Saved before the delayed show so the see-all button and showArtists both see the same
        // related-artists entry.
        artistsData = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showArtists(entry, true);
            }
        }, 500L);
    }

    private synchronized void showArtists(DeezerEntry entry, boolean all) {
        if (entry == null)
            return;

        boolean willEnableSeeAll = (entry.data != null && entry.data.items != null && entry.data.items.size() > 0);

        artistsGenreLayout.setVisibility(View.VISIBLE);

        if (willEnableSeeAll) {
            artistsSeeAllButton.setVisibility(View.VISIBLE);
            artistsAdapter.setData(entry.data.items);
            emptySimilar.setVisibility(View.GONE);
        } else {
            artistsSeeAllButton.setVisibility(View.INVISIBLE);
            artistsAdapter.setData((List<DeezerEntry>) null);
            emptySimilar.setVisibility(View.VISIBLE);
        }
    }

    private void setMixData(DeezerEntry mix) {
        if (mix == null)
            return;

        // A later mix entry with the same url is ignored, while one with a different url replaces
        // the stored mix.
        if (mixData != null && mixData.url.equals(mix.url))
            return;

        mixData = mix;
    }

    private void toggleFavorite(DeezerEntry artist) {
        // Artists without any actions get no dialog, since the menu would have nothing to show.
        if (artist == null || artist.actions == null || artist.actions.size() == 0)
            return;

        List<AlbumInfo> songs = Arrays.asList(new AlbumInfo[] {DeezerAlbumInfo.convert(artist)});
        showTrackList(songs, 0);
        updateMenuItems(artist.actions);
        // Queue-next, open-artist and open-album are hidden because they do not apply to the
        // artist itself.
        setItemsVisible(false, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
        // Passes -2 as the position; it becomes currentPosition and must match in
        // FavoriteCheckCallback for the result to be applied.
        checkFavorite(artist, -2);
        showOptionsDialog(rootView);
    }

    private void checkFavorite(DeezerEntry artist, int position) {
        if (artist == null)
            return;

        if (artist.actions == null ||
            artist.actions.size() == 0)
            return;

        // A server check is worth making only when at least one action id contains favorite.insert
        // or favorite.remove; otherwise the dialog keeps the actions already known.
        boolean found = false;
        for (int i = 0; i < artist.actions.size(); i++) {
            DeezerEntry deezerEntry = artist.actions.get(i);

            if (deezerEntry.id.toLowerCase().contains("favorite.insert") ||
                deezerEntry.id.toLowerCase().contains("favorite.remove")) {
                found = true;
            }
        }
        if (!found) return;


        if (StringUtils.isEmpty(artist.url))
            return;

        // Records which item the latest check is for; a callback made for an older position
        // compares unequal and drops its result.
        currentPosition = position;

        DeezerApi.request(artist.url, new FavoriteCheckCallback(artist, position));
    }

    /**
     * Fetches the artist again to get fresh actions and rebuilds the open options dialog with
     * them; failures retry up to three times before falling back to loginDeezer.
     */
    class FavoriteCheckCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        private DeezerEntry artist;
        private int artistPosition;
        private int retryCount = 0;

        public FavoriteCheckCallback(DeezerEntry artist, int position) {
            this.artist = artist;
            this.artistPosition = position;
        }

        @Override
        public void onSuccess(DeezerEntry data) {
            if (data == null)
                return;

            retryCount = 0;

            if (data.actions == null ||
                data.actions.size() == 0)
                return;

            // The result is dropped when the dialog exists but has been closed; when no dialog
            // exists yet, processing continues.
            if (optionsDialog != null && !optionsDialog.isShowing()) {
                return;
            }

            if (currentPosition != artistPosition) return;

            // The fresh actions replace the artist's own list, so a later open of the dialog
            // starts from the updated favorite state.
            artist.actions = data.actions;
            List<AlbumInfo> songs = Arrays.asList(new AlbumInfo[] {DeezerAlbumInfo.convert(artist)});
            showTrackList(songs, 0);
            updateMenuItems(artist.actions);
            showOptionsDialog(rootView);
        }

        @Override
        public void onFailure(Throwable error) {
            // Same limit as the artist request: three retries of artist.url, then on the fourth
            // failure a log entry and loginDeezer without a callback, but no loading dialog to
            // close.
            retryCount++;

            if (retryCount <= 3) {
                DeezerApi.request(artist.url, this);
            } else {
                LogHelper.AppLogger.log("APP-UI", "Deezer FragDeezerArtistDetail中判断artist的Favorite状态失败超过3次");
                FragDeezerArtistDetail.this.loginDeezer((LoginCallback) null);
            }
        }
    }

    @Override
    public void update(Observable observable, final Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject messageObject = (MessageMenuObject) data;
            MessageMenuType messageType = messageObject.getType();

            if (messageType == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (tracksAdapter != null) tracksAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
