/*
 * Shows one Tidal genre as up to three sections (playlists, albums and tracks), filled from the
 * search API and displayed only after every requested section has answered. setGenreItem has to
 * run before the view and activity are created. onActivityCreated then either shows the empty
 * layout or calls loadGenreContent, which opens a loading dialog and sends one request per section
 * the genre reports. dataCallback stores each list by request type, counts responses against
 * expectedRequests, and calls showGenreResults after the last one. Track clicks start playback or
 * alarm selection; album, playlist, "more" and search clicks push another fragment into R.id.vfrag
 * and hide this one.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.adapter.tidal.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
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

public class FragTidalGenresGroupViewTrack extends FragTidalBase implements Observer {

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment. It closes loading dialogs after a delay and refreshes the tracks list on hide
     * messages; the callbacks return early when it is null.
     */
    private Handler handler50 = new Handler();
    /**
     * Set in initViews; applyThemeColors reads it, so theming has to run after initViews, which is
     * the order onCreateView uses.
     */
    private Resources resources = null;

    private LinearLayout playlistsContent = null;
    private RelativeLayout playlistsTitle = null;
    private TextView playlistsGroupView = null;
    private TextView playlistsMoreView = null;
    private ExpendGridView playlistsGrid = null;

    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitle = null;
    private TextView albumsGroupView = null;
    private TextView albumsMoreView = null;
    private ExpendGridView albumsGrid = null;

    private LinearLayout tracksContent = null;
    private RelativeLayout tracksTitle = null;
    private TextView tracksGroupView = null;
    private TextView tracksMoreView = null;
    private ExpendListView tracksList = null;

    private LinearLayout contentLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    private List<TiDalMainBaseItem> mainItems = null;
    /**
     * Each list stays null until dataCallback stores the response for its type; the click handlers
     * index these lists with the adapter position of the tapped cell.
     */
    private List<TiDalTracksBaseItem> playlistItems = null;
    private List<TiDalTracksBaseItem> albumItems = null;
    private List<TiDalTracksBaseItem> trackItems = null;

    private AlbumGridAdapter playlistsAdapter = null;
    private AlbumGridAdapter albumsAdapter = null;
    private DiscoveryListAdapter tracksAdapter = null;

    /**
     * Static, so every instance of this fragment shares it. Nothing in this class assigns it after
     * initialisation, so the requests and the playback URL all use 0 as the start index.
     */
    private static int offset = 0;
    private TiDalMainBaseItem genreItem = null;

    /**
     * A null argument is ignored and any earlier genre is kept. The call must happen before
     * onCreateView and onActivityCreated, because the title and loadGenreContent read genreItem.
     */
    public void setGenreItem(TiDalMainBaseItem item) {
        if (item == null) {
            return;
        } else {
            genreItem = item;
        }
    }

    /**
     * The tracks adapter calls this with a position and a track list. It converts each track to
     * AlbumInfo, passes the list to showTrackList, configures the option menu and opens it
     * anchored on the tracks list; a null or empty list changes nothing.
     */
    DiscoveryListAdapter.OnTrackLoadListener trackLoadListener = new DiscoveryListAdapter.OnTrackLoadListener() {

        @Override
        public void onTracksLoaded(int position, List<TiDalTracksBaseItem> borrowings) {
            if (borrowings == null || borrowings.size() <= 0) {
                return;
            }
            int count = borrowings.size();
            List<AlbumInfo> infos = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Items whose conversion returns null are skipped, so infos can be shorter than
                // borrowings.
                AlbumInfo info = borrowings.get(i).covert2AlbumInfo(borrowings.get(i));
                if (info != null) {
                    infos.add(info);
                }
            }
            showTrackList(infos, position);
            // The option visibility flags are set before showOptionsDialog at the end, so the menu
            // opens with the entries already configured.
            setFirstOptionVisible(false);
            refreshAddVisibility();
            setOptionVisible(5, true);
            setOptionVisible(5, true);
            setOptionFourVisible(true);
            FragTidalGenresGroupViewTrack.this.refreshPlayNextEnabled();
            // open the track menu anchored on the tracks list
            FragTidalGenresGroupViewTrack.this.showOptionsDialog(FragTidalGenresGroupViewTrack.this.tracksList);
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        // The view is inflated and wired only once and rootView is kept. A later onCreateView call
        // returns the same widgets, adapters and loaded data. initViews must come before
        // bindListeners, which attaches to the views and adapters it creates, and onSkinChanged
        // comes last because it styles those views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_universe, null);
            initViews();
            bindListeners();
            onSkinChanged();

        }
        return rootView;

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button is made visible here; clickListener opens the search page from it.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        // Empty when no genre is set, otherwise the upper-cased genre name. onTrackClick reads
        // this text back as the name of the play queue.
        titleView.setText(genreItem == null ? "" : genreItem.name.toUpperCase());

        // playlist
        playlistsContent = (LinearLayout) rootView.findViewById(R.id.content_playlists);
        playlistsTitle = (RelativeLayout) rootView.findViewById(R.id.vtitle_playlists);
        playlistsGroupView = (TextView) rootView.findViewById(R.id.grounp_playlists);
        playlistsMoreView = (TextView) rootView.findViewById(R.id.vmore_playlists);
        playlistsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_playlists);

        playlistsMoreView.setText(SkinStrings.getString("tidal_More"));
        playlistsAdapter = new AlbumGridAdapter(getActivity(), "playlists", 4);
        playlistsGrid.setAdapter(playlistsAdapter);
        playlistsGroupView.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
        playlistsContent.setVisibility(View.GONE);

        // album
        albumsContent = (LinearLayout) rootView.findViewById(R.id.content_albums);
        albumsTitle = (RelativeLayout) rootView.findViewById(R.id.vtitle_albums);
        albumsGroupView = (TextView) rootView.findViewById(R.id.grounp_albums);
        albumsMoreView = (TextView) rootView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);

        albumsMoreView.setText(SkinStrings.getString("tidal_More"));
        albumsAdapter = new AlbumGridAdapter(getActivity(), "albums", 4);
        albumsGrid.setAdapter(albumsAdapter);
        albumsGroupView.setText(SkinStrings.getString("tidal_Albums").toUpperCase());
        albumsContent.setVisibility(View.GONE);

        // tracks
        tracksContent = (LinearLayout) rootView.findViewById(R.id.content_tracks);
        tracksTitle = (RelativeLayout) rootView.findViewById(R.id.vtitle_tracks);
        tracksGroupView = (TextView) rootView.findViewById(R.id.grounp_tracks);
        tracksMoreView = (TextView) rootView.findViewById(R.id.vmore_tracks);
        tracksList = (ExpendListView) rootView.findViewById(R.id.vgrid_tracks);

        tracksMoreView.setText(SkinStrings.getString("tidal_More"));
        tracksAdapter = new DiscoveryListAdapter(getActivity(), 10);
        // The adapter gets alarmMode from the base class, so the list and onTrackClick follow the
        // same mode.
        tracksAdapter.setAlarmMode(alarmMode);
        tracksList.setAdapter(tracksAdapter);
        tracksGroupView.setText(SkinStrings.getString("tidal_Tracks").toUpperCase());
        tracksContent.setVisibility(View.GONE);

        // no result
        contentLayout = (LinearLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        emptyTextView.setText(SkinStrings.getString("tidal_NO_Result"));
    }

    @Override
    public void bindListeners() {
        // One listener serves all five clickable views and tells them apart by identity in
        // clickListener.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playlistsMoreView.setOnClickListener(clickListener);
        albumsMoreView.setOnClickListener(clickListener);
        tracksMoreView.setOnClickListener(clickListener);

        playlistsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {

            @Override
            public void onItemClick(int position) {
                onPlaylistClick(position);
            }
        });

        albumsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {

            @Override
            public void onItemClick(int position) {
                onAlbumClick(position);
            }

        });

        // Only the position is forwarded; onTrackClick looks the item up in trackItems, which is
        // the same list showGenreResults gave the adapter.
        tracksAdapter.setOnTrackClickListener(new DiscoveryListAdapter.OnTrackClickListener() {

            @Override
            public void onTrackClick(int position) {
                FragTidalGenresGroupViewTrack.this.onTrackClick(position);
            }

        });
        tracksAdapter.setOnTrackLoadListener(trackLoadListener);
    }

    /**
     * A tap on the track that the current device is already playing (outside alarm mode) only
     * shows the center menu and does not restart it. Otherwise every loaded track is converted to
     * AlbumInfo and a SourceItemBase is built for this genre's track list. That data then goes to
     * alarm selection or to PlaybackService with the tapped position.
     */
    private void onTrackClick(int position) {
        // Expects trackItems to be non-null and position to be in range, which holds while the
        // adapter shows trackItems.
        if (!alarmMode && isCurrentAlbum(trackItems.get(position))) {
            // With false, showLoading only makes the center menu visible and opens no dialog.
            showLoading(false);
            return;
        }
        List<TiDalTracksBaseItem> borrowings = trackItems;
        if (borrowings != null && borrowings.size() > 0) {
            int count = borrowings.size();
            List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
            for (int i = 0; i < count; i++) {
                AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(borrowings.get(i));
                if (info != null) {
                    infos.add(info);
                }
            }
            String category = titleView.getText().toString();
            // Uses the same genre path, "tracks" type, offset and page size 50 as the tracks
            // request in loadGenreContent, without the image size.
            String searchUrl = TidalUrlBuilder.buildUrl("genres", genreItem.path,
                    "tracks", offset, 50);

            SourceItemBase data = new SourceItemBase();
            data.Name = category;
            data.Source = "Tidal";
            data.SearchUrl = searchUrl;
            data.isRadio = false;

            // In alarm mode the clicked item is put in front of the name and the selection goes to
            // openAlarmMusicSelect instead of playing.
            if (alarmMode) {
                data.Name = borrowings.get(position) + " - " + category;
                openAlarmMusicSelect(data, infos, position);
            } else {
                TiDalGetUserInfoItem login = TidalAccountManager.getInstance().getUserInfo();
                // The source is marked logged in with the user id only when user info exists and
                // its msg equals "Auto_Define"; in every other case isLogin is 0.
                if (login != null && login.msg != null && login.msg.equals("Auto_Define")) {
                    data.isLogin = 1;
                    data.userID = login.userId;
                } else {
                    data.isLogin = 0;
                }
                // The full converted list is sent with the tapped index, so playback starts at
                // that track inside the genre's list.
                PlaybackService.playTracks(data, infos, position);
                showPlayView();
            }
        }
    }

    /**
     * albumItems is indexed with the grid position. The detail fragment is added to R.id.vfrag and
     * this fragment is hidden rather than removed, so its loaded state is kept underneath.
     */
    private void onAlbumClick(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        frag.setItem(albumItems.get(position), "albums");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Same flow as onAlbumClick, using playlistItems and the "playlists" type.
     */
    private void onPlaylistClick(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        frag.setItem(playlistItems.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onSkinChanged() {
        super.onSkinChanged();
        refreshTheme();
    }

    /**
     * Without a genre no request is sent and only the empty layout appears.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (genreItem == null) {
            setEmptyVisible(true);
        } else {
            loadGenreContent();
        }
    }

    private void loadGenreContent() {
        if (genreItem == null) {
            return;
        }

        // The AppConfig flag picks one of two loading dialog styles; the close calls below, in
        // showGenreResults and in showLoading use the same flag so the matching style is
        // dismissed.
        if (AppConfig.customLoadingDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.showProgressDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        // Timeout: the dialog closes after 20000 ms even if no callback arrives. The runnable is
        // never cancelled, so it also runs after results are shown and calls the close path a
        // second time.
        handler50.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.customLoadingDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.showProgressDialog(getActivity(), false, null);
                }
            }
        }, 20000);

        setEmptyVisible(false);

        // All increments happen before the first request is sent, so a quick callback cannot
        // compare against a partial total. For example, a genre with playlists and tracks raises
        // expectedRequests by 2, and the results appear after the second callback. If no flag is
        // set, nothing is requested, showGenreResults never runs, and only the timeout closes the
        // dialog.
        boolean getPlaylist = false;
        boolean getAlbum = false;
        boolean getTrack = false;
        if (genreItem.hasPlaylists) {
            expectedRequests++;
            getPlaylist = true;
        }
        if (genreItem.hasAlbums) {
            expectedRequests++;
            getAlbum = true;
        }
        if (genreItem.hasTracks) {
            expectedRequests++;
            getTrack = true;
        }

        if (getPlaylist) {
            // Each request carries its type string, which dataCallback uses to decide which list
            // gets the response; only the image size differs between the three requests.
            SearchApi.requestTracks(
                    "genres",
                    genreItem.path,
                    "playlists", "320x214", offset, 50,
                    dataCallback);
        }
        if (getAlbum) {
            SearchApi.requestTracks(
                    "genres",
                    genreItem.path,
                    "albums", "160x160", offset, 50,
                    dataCallback);
        }
        if (getTrack) {
            SearchApi.requestTracks(
                    "genres",
                    genreItem.path,
                    "tracks", "320x320", offset, 50,
                    dataCallback);
        }

    }

    /**
     * A null list counts as empty; this covers a failed request, whose list was never stored. When
     * all three are empty, the loading dialog closes and the empty layout appears. Otherwise each
     * non-empty section gets its data and becomes visible, the empty ones stay GONE, and the
     * dialog is closed in that path too.
     */
    private void showGenreResults() {
        boolean noPlaylists = (playlistItems == null || playlistItems.size() == 0);
        boolean noAlbums = (albumItems == null || albumItems.size() == 0);
        boolean noTracks = (trackItems == null || trackItems.size() == 0);

        if (noPlaylists && noAlbums && noTracks) {
            if (AppConfig.customLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
            setEmptyVisible(true);

            return;
        } else {
            if (noPlaylists) {
                playlistsContent.setVisibility(View.GONE);
            } else {
                playlistsContent.setVisibility(View.VISIBLE);
                playlistsAdapter.setData(playlistItems);
                playlistsAdapter.notifyDataSetChanged();
            }
            if (noAlbums) {
                albumsContent.setVisibility(View.GONE);
            } else {
                albumsContent.setVisibility(View.VISIBLE);
                albumsAdapter.setData(albumItems);
                albumsAdapter.notifyDataSetChanged();
            }
            if (noTracks) {
                tracksContent.setVisibility(View.GONE);
            } else {
                tracksContent.setVisibility(View.VISIBLE);
                tracksAdapter.setData(trackItems);
                tracksAdapter.notifyDataSetChanged();
            }

            if (AppConfig.customLoadingDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), false, null);
            }
        }
    }

    /**
     * Both counters belong to this fragment instance, and this class only ever increments them.
     * loadGenreContent adds one to expectedRequests per section it asks
     * for, and each callback adds one to completedRequests.
     */
    private int expectedRequests = 0;
    /**
     * Example with two requested sections: the first callback makes completedRequests 1, which is
     * below 2, so nothing is shown; the second makes it 2 and triggers showGenreResults.
     */
    private int completedRequests = 0;

    /**
     * Both methods count a response before anything else. Each callback therefore advances the
     * count once, whatever its outcome.
     */
    TidalTracksCallback dataCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(String requestType, int size, List<TiDalTracksBaseItem> items) {
            // The count goes up even when handler50 is null and the items are dropped, so the
            // count still matches the callbacks received.
            completedRequests++;

            if (handler50 == null) {
                return;
            } else {
                // A response with any other type string is counted but not stored.
                if (requestType.equals("playlists")) {
                    playlistItems = items;
                } else if (requestType.equals("albums")) {
                    albumItems = items;
                } else if (requestType.equals("tracks")) {
                    trackItems = items;
                }
                if (completedRequests >= expectedRequests) {
                    showGenreResults();
                }
            }
        }

        // A failure is counted like a success, so one failed section cannot block display. Its
        // list keeps its earlier value and showGenreResults hides it if that value is null or
        // empty.
        @Override
        public void onFailure(Throwable throwable) {
            completedRequests++;
            if (completedRequests >= expectedRequests) {
                showGenreResults();
            }
        }

    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {

                // The loading dialog is closed before the back stack is popped.
                showDefaultProgDialog();
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalGenresGroupViewTrack.this);

            } else if (v == playlistsMoreView) {
                // A "more" link opens the full listing for this genre. The genre goes in as a
                // one-element list with the localized section title and a type tag; playlists and
                // albums open the grid fragment and tracks open the list fragment.
                FragTabGenresGridViewTracks frag = new FragTabGenresGridViewTracks();
                frag.setCategoryItems(Arrays.asList(genreItem), SkinStrings.getString("tidal_Playlists"),
                        "playlists");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalGenresGroupViewTrack.this);

            } else if (v == albumsMoreView) {
                FragTabGenresGridViewTracks frag = new FragTabGenresGridViewTracks();
                frag.setCategoryItems(Arrays.asList(genreItem), SkinStrings.getString("tidal_Albums"),
                        "albums");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalGenresGroupViewTrack.this);
            } else if (v == tracksMoreView) {
                FragTabGenresListViewTracks frag = new FragTabGenresListViewTracks();
                frag.setGenreData(Arrays.asList(genreItem), SkinStrings.getString("tidal_Tracks"),
                        "tracks");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalGenresGroupViewTrack.this);
            }

        }

    };

    /**
     * Returns false when no device is selected. Otherwise it returns true only when the title,
     * album and artist in the device's current album info all equal the track's. It expects
     * devInfoExt and those three fields to be non-null once a device exists.
     */
    private boolean isCurrentAlbum(TiDalTracksBaseItem track) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return false;
        }
        boolean isCurrentAlbum = false;
        DeviceInfoExt devExt = deviceItem.devInfoExt;
        isCurrentAlbum = (devExt.albumInfo.title.equals(track.title)
                && devExt.albumInfo.album.equals(track.album) && devExt.albumInfo.artist
                .equals(track.artist)) ? true : false;

        return isCurrentAlbum;
    }

    /**
     * Casts the host to MusicContentPagersActivity, so this fragment must live in that activity.
     * The center menu is always shown; with true it also opens a loading dialog and closes it
     * after 3000 ms.
     */
    private void showLoading(boolean isSpecifyDirectly) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (isSpecifyDirectly) {
            if (AppConfig.customLoadingDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.showProgressDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
            }

            handler50.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.customLoadingDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                }
            }, 3000);
        }
    }

    /**
     * Exactly one of the content and empty layouts is visible after each call.
     */
    private void setEmptyVisible(boolean isVisible) {
        if (isVisible) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The base class handles the message first. For a fragment-hide message, the tracks list
     * refresh is posted rather than run inline, so notifyDataSetChanged runs on the handler's
     * looper thread whatever thread sent the notification.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler50 == null) {
                    return;
                } else {
                    handler50.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tracksAdapter != null) {
                                tracksAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    private void refreshTheme() {
        applyThemeColors();
    }

    /**
     * Section icons are tinted with colorText, and section titles and "more" links use
     * colorOverlay. setCompoundDrawables draws with the drawable's own bounds, so each drawable is
     * given its minimum size first; if the tint result is null, that view keeps its text color but
     * gets no icon.
     */
    private void applyThemeColors() {
        int colorOverlay = ThemeColors.colorOverlay;
        int colorText = ThemeColors.colorText;
        Drawable dr = resources.getDrawable(R.drawable.sourcemanage_tidalhome_005);
        dr = SkinStrings.tintDrawable(WAApplication.instance,
                dr, colorText);

        if (dr != null) {
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            playlistsGroupView.setCompoundDrawables(dr, null, null, null);
        }
        playlistsGroupView.setTextColor(colorOverlay);

        // One tinted "more" drawable instance is shared by all three "more" links; each setBounds
        // call gives it the same minimum-size bounds.
        Drawable moreDr = resources.getDrawable(R.drawable.select_icon_menu_local_more);
        moreDr = SkinStrings.tintDrawable(WAApplication.instance,
                moreDr, ThemeColors.colorOverlay);
        if (moreDr != null) {
            moreDr.setBounds(0, 0, moreDr.getMinimumWidth(), moreDr.getMinimumHeight());
            playlistsMoreView.setCompoundDrawables(null, null, moreDr, null);
        }
        playlistsMoreView.setTextColor(colorOverlay);

        // dr is reused for the albums icon and later the tracks icon, so each one is reloaded and
        // tinted before use.
        dr = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        dr = SkinStrings.tintDrawable(WAApplication.instance,
                dr, colorText);
        if (dr != null) {
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            albumsGroupView.setCompoundDrawables(dr, null, null, null);
        }
        albumsGroupView.setTextColor(colorOverlay);

        if (moreDr != null) {
            moreDr.setBounds(0, 0, moreDr.getMinimumWidth(), moreDr.getMinimumHeight());
            albumsMoreView.setCompoundDrawables(null, null, moreDr, null);
        }

        albumsMoreView.setTextColor(colorOverlay);

        dr = resources.getDrawable(R.drawable.sourcemanage_tidalhome_010);
        dr = SkinStrings.tintDrawable(WAApplication.instance,
                dr, colorText);
        if (dr != null) {
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            tracksGroupView.setCompoundDrawables(dr, null, null, null);
        }
        tracksGroupView.setTextColor(colorOverlay);

        if (moreDr != null) {
            moreDr.setBounds(0, 0, moreDr.getMinimumWidth(), moreDr.getMinimumHeight());
            tracksMoreView.setCompoundDrawables(null, null, moreDr, null);
        }
        tracksMoreView.setTextColor(colorOverlay);

    }

}
