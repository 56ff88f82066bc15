/*
 * A fragment that shows the rising category as up to three sections (playlists, albums and
 * tracks), each filled by its own request. On resume, loadPageData shows a loading dialog and asks
 * SearchApi for the main list. mainDataCallback stores that list in mainItems and calls
 * requestSubLists. requestSubLists sends one request per kind that some main item offers.
 * subDataCallback counts each reply against the static totalRequests, and once all replies are in,
 * showLoadedContent shows the non-empty sections or the empty view. Clicks open the "more" and
 * detail fragments over this one, or build a play queue from trackItems.
 */
package com.galsaza.view.pagesmsccontent.tidal.rising;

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
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * As an Observer it receives menu messages in update, which refreshes the track rows when a
 * fragment-hide message arrives.
 */
public class FragTidalRising extends FragTidalBase implements Observer {

    /**
     * Nav bar views, bound in initViews and dispatched by identity in clickListener.
     */
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    /**
     * Every callback posts its UI work here, and the loading timeouts are scheduled on it as
     * postDelayed runnables.
     */
    private Handler handler = new Handler();
    /**
     * Set in initViews and read by applySkinColors, so initViews must run before the skin is
     * applied; onCreateView keeps that order.
     */
    private Resources resources = null;

    // Playlists
    private LinearLayout playlistsContent = null;
    /**
     * Views of the playlists section; its content container stays GONE until showLoadedContent
     * finds playlist data.
     */
    private RelativeLayout playlistsTitleBar = null;
    private TextView playlistsGroupTitle = null;
    private TextView playlistsMore = null;
    private ExpendGridView playlistsGrid = null;

    // Albums
    private LinearLayout albumsContent = null;
    /**
     * Views of the albums section; they follow the same show/hide rule as the playlists section.
     */
    private RelativeLayout albumsTitleBar = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMore = null;
    private ExpendGridView albumsGrid = null;

    // Tracks
    private LinearLayout tracksContent = null;
    /**
     * Views of the tracks section; it uses a list instead of a grid, and its adapter also drives
     * playback and the options dialog.
     */
    private RelativeLayout tracksTitleBar = null;
    private TextView tracksGroupTitle = null;
    private TextView tracksMore = null;
    private ExpendListView tracksList = null;

    // State view
    private LinearLayout contentLayout = null;
    /**
     * showEmptyState shows either this layout or contentLayout, never both.
     */
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    /**
     * Top-level items from loadMainList. They are passed as a whole to the "more" fragments, and
     * playTrack scans them for the path of the track source.
     */
    private List<TiDalMainBaseItem> mainItems = null;
    /**
     * Sub-lists filled by subDataCallback according to the type string of each reply; a list stays
     * null if its request was never sent or failed.
     */
    private List<TiDalTracksBaseItem> playlistItems = null;
    private List<TiDalTracksBaseItem> albumItems = null;
    private List<TiDalTracksBaseItem> trackItems = null;

    private AlbumGridAdapter playlistsAdapter = null;
    private AlbumGridAdapter albumsAdapter = null;
    private DiscoveryListAdapter tracksAdapter = null;

    /**
     * These are static, so all instances of this fragment share them. No code in this class
     * changes pageOffset, so every request and play URL starts at offset 0.
     */
    private static int pageOffset = 0;
    /**
     * Incremented in requestSubLists once per request it will send; completion is tested with
     * completedRequests >= totalRequests.
     */
    private static int totalRequests = 0;
    private static int completedRequests = 0;

    //Track loading callback
    DiscoveryListAdapter.OnTrackLoadListener tracksLoadCallback = new DiscoveryListAdapter.OnTrackLoadListener() {
        // Called by the tracks adapter with a row position and that row's tracks. Null or empty
        // data does nothing. Otherwise each track is converted to AlbumInfo, and a conversion that
        // returns null is dropped, so playAlbums can be shorter than data.
        @Override
        public void onTracksLoaded(int position, List<TiDalTracksBaseItem> data) {
            TiDalTracksBaseItem tmptracks = null;
            AlbumInfo infoTmp = null;
            int size = 0;

            if (data != null && data.size() > 0) {

                size = data.size();

                List<AlbumInfo> playAlbums = new ArrayList();

                for (int i = 0; i < size; i++) {
                    tmptracks = data.get(i);
                    infoTmp = TiDalTracksBaseItem.covert2AlbumInfo(tmptracks);
                    if (infoTmp != null) {
                        playAlbums.add(infoTmp);
                    }
                }

                // The track list and option visibility are set before showOptionsDialog, so the
                // dialog opens over tracksList already configured: option one hidden; options
                // four, six and seven shown; add and play-next refreshed.
                showTrackList(playAlbums, position);
                setFirstOptionVisible(false);
                refreshAddVisibility();
                setOptionFourVisible(true);
                setOptionSevenVisible(true);
                setOptionSixVisible(true);
                refreshPlayNextEnabled();
                showOptionsDialog(tracksList);
            }
        }

    };

    /**
     * One listener serves all five clickable views. It picks a branch by comparing the view
     * reference, so a view not bound in bindListeners falls through with no effect.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // With the custom dialog setting on, showDefaultProgDialog is called before the
                // back stack is popped; with it off, the loading dialog is left alone.
                if (AppConfig.useCustomLoadingDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                // The new fragment is added over R.id.vfrag and this one is hidden rather than
                // replaced, so its views and loaded lists stay in memory.
                FragTiDalSearchMain mMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
            } else if (v == playlistsMore) {
                FragTabRisingGridViewTracks mCurFrag = new FragTabRisingGridViewTracks();
                // All main items are handed over with the current title. The type string
                // "playlists" tells the grid fragment which kind to list; albumsMore passes
                // "albums" the same way.
                mCurFrag.setItems(mainItems, titleView.getText().toString(), "playlists");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mCurFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
            } else if (v == albumsMore) {
                FragTabRisingGridViewTracks mCurFrag = new FragTabRisingGridViewTracks();
                mCurFrag.setItems(mainItems, titleView.getText().toString(), "albums");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mCurFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
            } else if (v == tracksMore) {
                // Tracks use the list-based fragment and setTabItems instead of the grid
                // fragment's setItems, with the same mainItems, title and type string.
                FragTabRisingListViewTracks mCurFrag = new FragTabRisingListViewTracks();
                mCurFrag.setTabItems(mainItems, titleView.getText().toString(), "tracks");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mCurFrag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
            }
        }
    };

    // ============= Callbacks ===============
    // Callback for main list loading
    SearchApi.TidalResultCallback mainDataCallback = new SearchApi.TidalResultCallback() {
        // A non-empty result hides the empty view, stores the items and starts the sub-requests.
        // The loading dialog stays up until showLoadedContent or the timeout closes it. A null or
        // empty result closes the dialog and shows the empty view.
        @Override
        public void onSuccess(final List<TiDalMainBaseItem> items) {
            if (handler == null) {
                if (AppConfig.useCustomLoadingDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }

            // The list is handled inside a posted Runnable, so the view changes run on the
            // handler's looper and not on the callback's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (items != null && items.size() > 0) {
                        showEmptyState(false);

                        mainItems = items;
                        requestSubLists(items);
                    } else {
                        if (AppConfig.useCustomLoadingDialog)
                            showDefaultProgDialog();
                        else
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                        showEmptyState(true);
                    }
                }
            });
        }

        // A failed main request is treated like an empty result: the loading dialog is closed and
        // the empty view is shown.
        @Override
        public void onFailure(Throwable error) {
            if (handler == null) {
                if (AppConfig.useCustomLoadingDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomLoadingDialog)
                        showDefaultProgDialog();
                    else
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                    showEmptyState(true);
                }
            });
        }
    };

    // Callback for sub-list loading
    SearchApi.TidalTracksCallback subDataCallback = new SearchApi.TidalTracksCallback() {
        // The reply is counted before the handler check, so every reply moves completion forward.
        // Example: with totalRequests at 3, replies bring completedRequests to 1, then 2, then 3,
        // and only the third calls showLoadedContent.
        @Override
        public void onSuccess(String type, int page, List<TiDalTracksBaseItem> items) {
            completedRequests++;

            if (handler == null) return;

            // The type string selects the target list. It must match the strings passed to
            // requestTracks, or the reply is counted but its items are dropped.
            if (type.equals("playlists")) playlistItems = items;
            else if (type.equals("albums")) albumItems = items;
            else if (type.equals("tracks")) trackItems = items;

            if (completedRequests >= totalRequests) showLoadedContent();
        }

        @Override
        public void onFailure(Throwable error) {
            // A failure also counts, so one failed kind does not hold back the display of the
            // others; its list keeps its previous value.
            completedRequests++;
            if (completedRequests >= totalRequests) showLoadedContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused when the fragment is shown again. The order
        // matters: listeners and skin colors need the fields that initViews assigns.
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
        // Must come first, because applySkinColors reads resources to load the section icons.
        resources = WAApplication.instance.getResources();

        // Nav bar
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        // The nav bar's more button, which clickListener uses to open the search fragment.
        moreButton.setVisibility(View.VISIBLE);

        // initPageView is inherited and is given the root view before this fragment looks up its
        // own views.
        initPageView(rootView);

        titleView.setText(SkinStrings.getString("tidal_TIDAL_Rising").toUpperCase());

        // Now setup the grid headers
        // Playlists
        {
            playlistsContent = (LinearLayout)rootView.findViewById(R.id.content_playlists);
            playlistsTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_playlists);
            playlistsGroupTitle = (TextView)rootView.findViewById(R.id.grounp_playlists);
            playlistsMore = (TextView)rootView.findViewById(R.id.vmore_playlists);
            playlistsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_playlists);

            playlistsMore.setText(SkinStrings.getString("tidal_More"));
            // The type string given to each grid adapter matches the type string this fragment
            // uses for that kind in requestSubLists.
            playlistsAdapter = new AlbumGridAdapter(getActivity(), "playlists", 2);
            playlistsGrid.setAdapter(playlistsAdapter);

            playlistsGroupTitle.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
            // Each section starts hidden; showLoadedContent reveals only those with data.
            playlistsContent.setVisibility(View.GONE);
        }

        // Albums
        {
            albumsContent = (LinearLayout)rootView.findViewById(R.id.content_albums);
            albumsTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_albums);
            albumsGroupTitle = (TextView)rootView.findViewById(R.id.grounp_albums);
            albumsMore = (TextView)rootView.findViewById(R.id.vmore_albums);
            albumsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_albums);

            albumsMore.setText(SkinStrings.getString("tidal_More"));
            albumsAdapter = new AlbumGridAdapter(getActivity(), "albums", 2);
            albumsGrid.setAdapter(albumsAdapter);

            albumsGroupTitle.setText(SkinStrings.getString("tidal_Albums").toUpperCase());
            albumsContent.setVisibility(View.GONE);
        }

        // Tracks
        {
            tracksContent = (LinearLayout)rootView.findViewById(R.id.content_tracks);
            tracksTitleBar = (RelativeLayout)rootView.findViewById(R.id.vtitle_tracks);
            tracksGroupTitle = (TextView)rootView.findViewById(R.id.grounp_tracks);
            tracksMore = (TextView)rootView.findViewById(R.id.vmore_tracks);
            tracksList = (ExpendListView)rootView.findViewById(R.id.vgrid_tracks);

            tracksMore.setText(SkinStrings.getString("tidal_More"));
            tracksAdapter = new DiscoveryListAdapter(getActivity(), 10);
            // The adapter gets the inherited alarmMode, the same flag that playTrack checks to
            // decide between alarm selection and playback.
            tracksAdapter.setAlarmMode(alarmMode);
            tracksList.setAdapter(tracksAdapter);

            tracksGroupTitle.setText(SkinStrings.getString("tidal_Tracks").toUpperCase());
            tracksContent.setVisibility(View.GONE);
        }

        // Content view
        contentLayout = (LinearLayout)rootView.findViewById(com.jaltalor.platform.R.id.layout_content);

        // Empty view
        emptyLayout = (RelativeLayout)rootView.findViewById(R.id.emtpy_layout);
        // emptyTextView shows the no-result text whenever showEmptyState(true) is called.
        emptyTextView = (TextView)rootView.findViewById(R.id.emtpy_textview);
        emptyTextView.setText(SkinStrings.getString("tidal_NO_Result"));
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        playlistsMore.setOnClickListener(clickListener);
        albumsMore.setOnClickListener(clickListener);
        tracksMore.setOnClickListener(clickListener);

        // The grid adapters report positions in their own data, which showLoadedContent set to
        // playlistItems and albumItems, so a position indexes those lists directly.
        playlistsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openPlaylistDetail(position);
            }
        });

        albumsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openAlbumDetail(position);
            }
        });

        //Track item click listener
        tracksAdapter.setOnTrackClickListener(new DiscoveryListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                // The row position indexes trackItems, the list given to tracksAdapter in
                // showLoadedContent.
                playTrack(position);
            }
        });

        // Set track loading callback
        tracksAdapter.setOnTrackLoadListener(tracksLoadCallback);
    }

    private void playTrack(int position) {
        // When not in alarm mode and the clicked track already matches the device's current title,
        // album and artist, nothing is queued; showLoading(false) only shows the center menu.
        if (!alarmMode && isNowPlaying(trackItems.get(position))) {
            showLoading(false);
            return;
        }

        if (trackItems == null || trackItems.size() <= 0) return;

        int size = trackItems.size();

        TiDalTracksBaseItem tmptracks = null;
        AlbumInfo infoTmp = null;
        List<AlbumInfo> playAlbums = new ArrayList();

        // The whole track list becomes the queue, not just the clicked track, and playback starts
        // at position. Items whose conversion returns null are left out.
        for (int i = 0; i < size; i++) {
            tmptracks = trackItems.get(i);
            infoTmp = TiDalTracksBaseItem.covert2AlbumInfo(tmptracks);
            if (infoTmp != null) {
                playAlbums.add(infoTmp);
            }
        }

        String headTitle = titleView.getText().toString();

        // Find first item that has tracks
        String searchUrl = null;
        TiDalMainBaseItem mainItem = null;
        boolean isValid = false;
        int curMainIndex = 0;

        // The first main item with hasTracks is the same one requestSubLists chose for the tracks
        // request. The URL built from its path therefore describes the list the user sees.
        for (curMainIndex = 0; curMainIndex < mainItems.size(); curMainIndex++) {
            mainItem = mainItems.get(curMainIndex);
            if (mainItem != null && mainItem.hasTracks) {
                isValid = true;
                break;
            }
        }

        // If no main item has tracks, no queue is built and nothing plays.
        if (!isValid) return;

        mainItem = mainItems.get(curMainIndex);
        if (mainItem == null) return;

        // Uses the same category, path, type and offset as the tracks request, with 50 as the page
        // size.
        searchUrl = TidalUrlBuilder.buildUrl("rising", mainItem.path, "tracks", pageOffset, 50);

        SourceItemBase itemSource = new SourceItemBase();
        itemSource.Name = headTitle;
        itemSource.Source = "Tidal";
        itemSource.SearchUrl = searchUrl;
        itemSource.isRadio = false;

        // In alarm mode the source is named after the clicked track plus the rising label and
        // handed to openAlarmMusicSelect instead of playing.
        if (alarmMode) {
            itemSource.Name = trackItems.get(position).title + " - " + SkinStrings.getString("tidal_TIDAL_Rising");
            openAlarmMusicSelect(itemSource, playAlbums, position);
        } else {
            TiDalGetUserInfoItem tiDalGetUserInfoItem = TidalAccountManager.getInstance().getUserInfo();
            // The source is marked as logged in, carrying the user id, only when the stored user
            // info's msg equals "Auto_Define"; any other value or missing info gives isLogin 0.
            if (tiDalGetUserInfoItem != null && tiDalGetUserInfoItem.msg != null && tiDalGetUserInfoItem.msg.equals("Auto_Define")) {
                itemSource.isLogin = 1;
                itemSource.userID = tiDalGetUserInfoItem.userId;
            } else {
                itemSource.isLogin = 0;
            }

            // After queueing, showLoading(true) shows the loading dialog, which its own timer
            // closes after 3 seconds.
            PlaybackService.playQueue(itemSource, playAlbums, position, new Object[0]);
            showLoading(true);
        }
    }

    /**
     * Opens the album's detail fragment. The album entry is converted with covert2TracksBaseItem,
     * and its song_id is copied into album_id before it is passed on with type "albums".
     */
    private void openAlbumDetail(int position) {
        FragTabGenresTracksDetail mCurFrag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = TiDalTracksBaseItem.covert2TracksBaseItem(albumItems.get(position));
        item.album_id = item.song_id;
        mCurFrag.setItem(item, "albums");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mCurFrag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
    }

    /**
     * Opens the playlist's detail fragment. Unlike albums, the playlist entry is passed as it is,
     * with type "playlists".
     */
    private void openPlaylistDetail(int position) {
        FragTabGenresTracksDetail mCurFrag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = playlistItems.get(position);
        mCurFrag.setItem(item, "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mCurFrag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragTidalRising.this);
    }

    /**
     * Runs from onCreateView after initViews, so the views and resources that applySkinColors uses
     * are set.
     */
    @Override
    public void onSkinChanged() {
        super.onSkinChanged();
        applySkinColors();
    }

    /**
     * Every resume starts a full reload of the main list and its sub-lists.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadPageData();
    }

    /**
     * Shows the loading dialog before any request. A 20 second timer closes it whether or not a
     * reply has come, so the dialog cannot stay up forever.
     */
    private void loadPageData() {
        if (AppConfig.useCustomLoadingDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomLoadingDialog)
                    showDefaultProgDialog();
                else
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        // Start a resource loading request
        setEmptyVisible(rootView, false);

        // loadMainList is posted, not called directly, so it runs after the current work on the
        // handler's looper, once the dialog and empty view changes are done.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SearchApi.loadMainList(mainDataCallback);
            }
        });
    }

    /**
     * Returns at once on null or empty input, so no request is sent and the counters are left as
     * they are.
     */
    private void requestSubLists(List<TiDalMainBaseItem> items) {
        if (items == null || items.size() <= 0) return;

        int size = items.size();
        TiDalMainBaseItem item = null;

        boolean hasPlaylists = false;
        int playlistIndex = -1;
        boolean hasAlbums = false;
        int albumIndex = -1;
        boolean hasTracks = false;
        int trackIndex = -1;

        // For each kind, the first non-null item whose flag is set supplies the path, and one item
        // can supply several kinds. Example: items [A(albums), B(playlists, tracks)] give
        // albumIndex 0, playlistIndex 1, trackIndex 1, and totalRequests grows by 3.
        for (int i = 0; i < size; i++) {
            item = items.get(i);
            if (item != null) {
                if (!hasPlaylists && item.hasPlaylists) {
                    //Request playlists
                    totalRequests++;
                    playlistIndex = i;
                    hasPlaylists = true;
                }

                if (!hasAlbums && item.hasAlbums) {
                    //Request albums
                    totalRequests++;
                    albumIndex = i;
                    hasAlbums = true;
                }

                if (!hasTracks && item.hasTracks) {
                    //Request tracks
                    totalRequests++;
                    trackIndex = i;
                    hasTracks = true;
                }
            }
        }

        // Requests are sent only after totalRequests has been fully counted, so a reply that
        // arrives at once cannot see a smaller total and trigger showLoadedContent early.
        if (hasPlaylists) SearchApi.requestTracks("rising", items.get(playlistIndex).path, "playlists", "320x214", pageOffset, 50, subDataCallback);

        if (hasAlbums) SearchApi.requestTracks("rising", items.get(albumIndex).path, "albums", "160x160", pageOffset, 50, subDataCallback);

        if (hasTracks) SearchApi.requestTracks("rising", items.get(trackIndex).path, "tracks", "320x320", pageOffset, 50, subDataCallback);
    }

    /**
     * Called once replies equal or exceed requests. If all three lists are null or empty, it
     * closes the loading dialog and shows the empty view. Otherwise it shows only the sections
     * with data, gives each its list and closes the dialog.
     */
    private void showLoadedContent() {
        boolean emptyPlauylists = (playlistItems == null || playlistItems.size() == 0);
        boolean emptyAlbums = (albumItems == null || albumItems.size() == 0);
        boolean emptyTracks = (trackItems == null || trackItems.size() == 0);

        if (emptyPlauylists && emptyAlbums && emptyTracks) {
            // Nothing found
            if (AppConfig.useCustomLoadingDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            showEmptyState(true);
        } else {
            // Show content
            if (!emptyPlauylists) {
                playlistsContent.setVisibility(View.VISIBLE);

                playlistsAdapter.setData(playlistItems);
                playlistsAdapter.notifyDataSetChanged();
            } else playlistsContent.setVisibility(View.GONE);

            if (!emptyAlbums) {
                albumsContent.setVisibility(View.VISIBLE);

                albumsAdapter.setData(albumItems);
                albumsAdapter.notifyDataSetChanged();
            } else albumsContent.setVisibility(View.GONE);

            if (!emptyTracks) {
                tracksContent.setVisibility(View.VISIBLE);

                tracksAdapter.setData(trackItems);
                tracksAdapter.notifyDataSetChanged();
            } else tracksContent.setVisibility(View.GONE);

            if (AppConfig.useCustomLoadingDialog)
                showDefaultProgDialog();
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Returns false when there is no current device. Otherwise it returns true only when title,
     * album and artist all equal those of the device's current album info.
     */
    private boolean isNowPlaying(TiDalTracksBaseItem tmp) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return false;
        }

        DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
        AlbumInfo album = devInfoExt.albumInfo;
        if (album.title.equals(tmp.title) && album.album.equals(tmp.album) && album.artist.equals(tmp.artist)) {
            return true;
        }

        return false;
    }

    /**
     * Always shows the center menu, which requires the host activity to be a
     * MusicContentPagersActivity. With show true, it also opens the loading dialog and closes it
     * after 3 seconds.
     */
    private void showLoading(boolean show) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);

        if (show) {
            if (AppConfig.useCustomLoadingDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomLoadingDialog)
                        showDefaultProgDialog();
                    else
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    /**
     * Switches between the content and the empty view, so exactly one of them is visible.
     */
    private void showEmptyState(boolean show) {
        if (show) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only TYPE_FRAGMENT_HIDE messages matter here. The track rows are redrawn through the handler
     * so the adapter is refreshed on its looper; super.update runs first for every message.
     */
    @Override
    public void update(Observable observable, Object arg) {
        super.update(observable, arg);
        Object obj = arg;
        if ((obj instanceof MessageMenuObject) && (((MessageMenuObject) obj).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE)) {
            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracksAdapter != null)
                        tracksAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Each section title gets its own icon tinted with colorText, and its text colored with
     * colorOverlay. If tinting returns null, the icon is left as it was, but the text color is
     * still set.
     */
    private void applySkinColors() {
        int colorOverlay = ThemeColors.colorOverlay;
        int colorText = ThemeColors.colorText;

        Drawable drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_005);
        drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, colorText);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            playlistsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        playlistsGroupTitle.setTextColor(colorOverlay);

        // One tinted "more" arrow is shared by all three sections
        Drawable moreDrawable = resources.getDrawable(R.drawable.select_icon_menu_local_more);
        moreDrawable = SkinStrings.tintDrawable(WAApplication.instance, moreDrawable, ThemeColors.colorOverlay);
        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            playlistsMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        playlistsMore.setTextColor(colorOverlay);

        drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, colorText);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        albumsGroupTitle.setTextColor(colorOverlay);

        // The bounds are set again before each use of the shared drawable, keeping it at its
        // intrinsic minimum size.
        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            albumsMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        albumsMore.setTextColor(colorOverlay);

        drawable = resources.getDrawable(R.drawable.sourcemanage_tidalhome_010);
        drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, colorText);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tracksGroupTitle.setCompoundDrawables(drawable, null, null, null);
        }
        tracksGroupTitle.setTextColor(colorOverlay);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            tracksMore.setCompoundDrawables(null, null, moreDrawable, null);
        }
        tracksMore.setTextColor(colorOverlay);
    }
}
