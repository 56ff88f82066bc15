/*
 * Shows the Tidal discovery page as three optional sections (playlists, albums and tracks), each
 * filled from the first discovery entry that offers that kind of content. Each onResume calls
 * loadData, which shows a loading indicator and asks SearchApi for the main discovery entries.
 * mainDataListener stores those entries in mainItems and hands them to requestSections, which
 * sends up to three section requests. sectionDataListener counts the replies until updateLists can
 * show or hide each section. Taps open detail fragments through FragmentSwitcher or start playback
 * through PlaybackService, and the title text is reused as the playback source name and passed on
 * to the "more" pages.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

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
 * Implements Observer so that a fragment-hide menu message, after the base class has handled it,
 * triggers a redraw of the track list.
 */
public class FragTidalDiscovery extends FragTidalBase implements Observer {

    /**
     * These counters belong to this fragment instance. offset is the start
     * index for every section request and for the playback URL built in playTrack.
     */
    private int offset = 0;
    /**
     * Number of section requests raised by requestSections, at most 3 per call;
     * sectionDataListener compares loadedCount against it to know when every reply is in.
     */
    private int expectedCount = 0;
    /**
     * Replies received so far. Both success and failure count here, so one failed request still
     * lets updateLists run once the others have answered.
     */
    private int loadedCount = 0;

    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;

    /**
     * Bound to the looper of the thread that creates the fragment. Main-list results are posted
     * through it so list and view changes run on that thread, and loadData and showLoading use it
     * to hide the loading indicator after a delay.
     */
    private Handler handler45 = new Handler();

    private Resources resources = null;

    private LinearLayout playlistsContent = null;
    private RelativeLayout playlistsTitleLayout = null;
    private TextView playlistsGroupTitle = null;
    private TextView playlistsMore = null;
    private ExpendGridView playlistsGrid = null;

    private LinearLayout albumsContent = null;
    private RelativeLayout albumsTitleLayout = null;
    private TextView albumsGroupTitle = null;
    private TextView albumsMore = null;
    private ExpendGridView albumsGrid = null;

    private LinearLayout tracksContent = null;
    private RelativeLayout tracksTitleLayout = null;
    private TextView tracksGroupTitle = null;
    private TextView tracksMore = null;
    private ExpendListView tracksList = null;

    private LinearLayout contentLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    /**
     * Main discovery entries from the last successful main request. playTrack and the three "more"
     * pages read it, so it stays null until a load succeeds.
     */
    private List<TiDalMainBaseItem> mainItems = null;
    /**
     * Section contents, each replaced as a whole by sectionDataListener according to the action
     * string of the reply; a null or empty list keeps that section hidden in updateLists.
     */
    private List<TiDalTracksBaseItem> playlistItems = null;
    private List<TiDalTracksBaseItem> albumItems = null;
    private List<TiDalTracksBaseItem> trackItems = null;

    private AlbumGridAdapter playlistAdapter = null;
    private AlbumGridAdapter albumAdapter = null;
    private DiscoveryListAdapter trackAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and kept in rootView, so coming back to this fragment
        // reuses the same views, adapters and listeners instead of building them again.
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
        // On this page the top-right button is shown and, through clickListener, opens the Tidal
        // search page.
        moreButton.setVisibility(View.VISIBLE);

        titleView.setText(SkinStrings.getString("tidal_TIDAL_Discovery").toUpperCase());

        initPageView(rootView);

        playlistsContent = (LinearLayout) rootView.findViewById(R.id.content_playlists);
        playlistsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.vtitle_playlists);
        playlistsGroupTitle = (TextView) rootView.findViewById(R.id.grounp_playlists);
        playlistsMore = (TextView) rootView.findViewById(R.id.vmore_playlists);
        playlistsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_playlists);

        playlistsMore.setText(SkinStrings.getString("tidal_More"));
        // The section kind string given to each grid adapter matches the action names used by
        // requestSections and sectionDataListener.
        playlistAdapter = new AlbumGridAdapter(getActivity(), "playlists", 2);
        playlistsGrid.setAdapter(playlistAdapter);

        playlistsGroupTitle.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());

        // Every section starts hidden; only updateLists shows one, and only when its reply holds
        // at least one item.
        playlistsContent.setVisibility(View.GONE);

        albumsContent = (LinearLayout) rootView.findViewById(R.id.content_albums);
        albumsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.vtitle_albums);
        albumsGroupTitle = (TextView) rootView.findViewById(R.id.grounp_albums);
        albumsMore = (TextView) rootView.findViewById(R.id.vmore_albums);
        albumsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);

        albumsMore.setText(SkinStrings.getString("tidal_More"));
        albumAdapter = new AlbumGridAdapter(getActivity(), "albums", 2);
        albumsGrid.setAdapter(albumAdapter);

        albumsGroupTitle.setText(SkinStrings.getString("tidal_Albums").toUpperCase());

        albumsContent.setVisibility(View.GONE);

        tracksContent = (LinearLayout) rootView.findViewById(R.id.content_tracks);
        tracksTitleLayout = (RelativeLayout) rootView.findViewById(R.id.vtitle_tracks);
        tracksGroupTitle = (TextView) rootView.findViewById(R.id.grounp_tracks);
        tracksMore = (TextView) rootView.findViewById(R.id.vmore_tracks);
        tracksList = (ExpendListView) rootView.findViewById(R.id.vgrid_tracks);

        tracksMore.setText(SkinStrings.getString("tidal_More"));
        trackAdapter = new DiscoveryListAdapter(getActivity(), 10);
        // The alarm mode flag from the base class is copied into the track adapter before the
        // adapter is attached to the list.
        trackAdapter.setAlarmMode(alarmMode);
        tracksList.setAdapter(trackAdapter);

        tracksGroupTitle.setText(SkinStrings.getString("tidal_Tracks").toUpperCase());

        tracksContent.setVisibility(View.GONE);

        contentLayout = (LinearLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        emptyTextView.setText(SkinStrings.getString("tidal_NO_Result"));
    }


    @Override
    public void bindListeners() {
        // One shared clickListener serves all five controls and tells them apart by comparing
        // references with these fields, so initViews must have set the fields before this runs.
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playlistsMore.setOnClickListener(clickListener);
        albumsMore.setOnClickListener(clickListener);
        tracksMore.setOnClickListener(clickListener);

        playlistAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openPlaylistDetail(position);
            }
        });

        albumAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openAlbumDetail(position);
            }
        });

        trackAdapter.setOnTrackClickListener(new DiscoveryListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                playTrack(position);
            }
        });

        // The adapter reports a row position together with a track list through this listener;
        // trackLoadListener then opens the options dialog for it.
        trackAdapter.setOnTrackLoadListener(trackLoadListener);
    }

    /**
     * Starts playback of the tapped track, using the whole discovery track list as the queue, or
     * in alarm mode hands that queue to the alarm picker. Outside alarm mode, if the tapped track
     * already matches the current device's title, album and artist, it only shows the center menu
     * and returns without replaying.
     */
    private void playTrack(int position) {
        if (!alarmMode) {
            if (isCurrentAlbum(trackItems.get(position))) {
                showLoading(false);
                return;
            }
        }

        // The queue is built from the full trackItems, not just the tapped row, and position is
        // passed on unchanged as the start index.
        List<TiDalTracksBaseItem> list = trackItems;

        if (list != null && list.size() > 0) {
            int size = list.size();

            List<AlbumInfo> playList = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                TiDalTracksBaseItem listItem = list.get(i);

                // Items that cannot be converted are left out of the queue.
                AlbumInfo aiItem = TiDalTracksBaseItem.covert2AlbumInfo(listItem);
                if (aiItem != null) {
                    playList.add(aiItem);
                }
            }

            TiDalMainBaseItem selectedItem = null;
            boolean found = false;
            // The page title becomes the playback source name unless alarm mode replaces it below.
            String playName = titleView.getText().toString();

            // first discovery section that has tracks
            for (int i = 0; i < mainItems.size(); i++) {
                selectedItem = mainItems.get(i);
                if (selectedItem != null) {
                    if (selectedItem.hasTracks) {
                        found = true;
                        break;
                    }
                }
            }

            // Without an entry that has tracks there is no browse URL to give the player, so
            // nothing is played.
            if (!found) {
                return;
            }

            // The URL asks for the tracks of that entry, 50 items from offset. requestSections
            // picks the same entry and window for the tracks section, so the player browses the
            // list the user sees.
            String browseUrl = TidalUrlBuilder.buildUrl("discovery", selectedItem.path, "tracks", offset, 50);

            SourceItemBase sourceItem = new SourceItemBase();
            sourceItem.Name = playName;
            sourceItem.Source = "Tidal";
            sourceItem.SearchUrl = browseUrl;
            sourceItem.isRadio = false;

            if (alarmMode) {
                // In alarm mode the source is named after the tapped track, followed by " - " and
                // the localized discovery title.
                sourceItem.Name = list.get(position).title + " - " + SkinStrings.getString("tidal_TIDAL_Discovery");
                openAlarmMusicSelect(sourceItem, playList, position);
            } else {
                TiDalGetUserInfoItem myLoginUser = TidalAccountManager.getInstance().getUserInfo();
                // The user id is attached only when the stored account info carries the message
                // "Auto_Define"; a missing account or any other message is sent with isLogin 0.
                if (myLoginUser != null && myLoginUser.msg != null && myLoginUser.msg.equals("Auto_Define")) {
                    sourceItem.isLogin = 1;
                    sourceItem.userID = myLoginUser.userId;
                } else {
                    sourceItem.isLogin = 0;
                }

                PlaybackService.play(sourceItem, playList, position);
                // Besides showing the center menu, this shows the loading indicator and hides it
                // again after 3 seconds.
                showLoading(true);
            }
        }
    }


    /**
     * Converts the reported list to a queue the same way playTrack does and shows it as the track
     * list for that position. It then sets the option entries (first one hidden, add and play-next
     * refreshed, several others turned on) and opens the options dialog anchored to the track
     * list. A null or empty list opens nothing.
     */
    private DiscoveryListAdapter.OnTrackLoadListener trackLoadListener = new DiscoveryListAdapter.OnTrackLoadListener() {
        @Override
        public void onTracksLoaded(final int position, final List<TiDalTracksBaseItem> list) {
            if (list != null && list.size() > 0) {
                int size = list.size();

                List<AlbumInfo> playList = new ArrayList<>();

                for (int i = 0; i < size; i++) {
                    TiDalTracksBaseItem listItem = list.get(i);

                    AlbumInfo aiItem = TiDalTracksBaseItem.covert2AlbumInfo(listItem);
                    if (aiItem != null) {
                        playList.add(aiItem);
                    }
                }

                showTrackList(playList, position);
                setFirstOptionVisible(false);
                refreshAddVisibility();
                setOptionVisible(3, true);
                setOptionVisible(5, true);
                setOptionFourVisible(true);
                refreshPlayNextEnabled();

                showOptionsDialog(tracksList);
            }
        }
    };

    /**
     * Back shows the default progress dialog when that style is configured and then pops the back
     * stack. Each "more" label opens a full page for its section, passing mainItems, the current
     * title and the section kind. As with every navigation here, the new fragment replaces the
     * vfrag container and this fragment is hidden rather than removed.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useDialogProg) {
                    showDefaultProgDialog();
                }

                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
            } else if (v == playlistsMore) {
                FragTabDiscoveryGridViewTracks frag = new FragTabDiscoveryGridViewTracks();
                frag.setItems(mainItems, titleView.getText().toString(), "playlists");
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
            } else if (v == albumsMore) {
                FragTabDiscoveryGridViewTracks frag = new FragTabDiscoveryGridViewTracks();
                frag.setItems(mainItems, titleView.getText().toString(), "albums");
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
            } else if (v == tracksMore) {
                FragTabDiscoveryListViewTracks frag = new FragTabDiscoveryListViewTracks();
                frag.setTabItems(mainItems, titleView.getText().toString(), "tracks");
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
            }
        }
    };


    /**
     * Opens the detail page for a tapped album. The entry's album_id is set from its song_id
     * before it is handed over, and this writes into the entry held in albumItems itself.
     */
    private void openAlbumDetail(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = albumItems.get(position);
        item.album_id = item.song_id;
        frag.setItem(item, "albums");

        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
    }


    /**
     * Playlists open the same detail page as albums, tagged "playlists", with no id change.
     */
    private void openPlaylistDetail(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        frag.setItem(playlistItems.get(position), "playlists");

        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragTidalDiscovery.this);
    }


    @Override
    public void onSkinChanged() {
        // Runs once from onCreateView and again on each skin change, so theming is applied as soon
        // as the views exist.
        super.onSkinChanged();
        applyTheme();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded on every resume, so returning from a detail or "more" page fetches all
        // sections again.
        loadData();
    }

    /**
     * Shows the loading indicator, schedules it to be hidden after 20 seconds whatever happens,
     * shows the content area, and posts the main request. If the load ends sooner, the callback
     * that ends it hides the indicator.
     */
    private void loadData() {
        if (AppConfig.useDialogProg) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;

            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        handler45.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useDialogProg) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 20000);

        setEmptyState(false);

        // Posting defers the request until the current message has finished, so the request starts
        // only after onResume has returned.
        handler45.post(new Runnable() {
            @Override
            public void run() {
                SearchApi.requestMainItems(mainDataListener);
            }
        });
    }


    /**
     * Handles the list of main discovery entries, re-posting the outcome to handler45 so state and
     * views change on its thread. A non-empty list is stored and fans out into section requests
     * while the indicator stays up. An empty list or a failure hides the indicator and shows the
     * empty message.
     */
    SearchApi.TidalResultCallback mainDataListener = new SearchApi.TidalResultCallback() {
        @Override
        public void onSuccess(final List<TiDalMainBaseItem> items) {
            if (handler45 == null) {
                if (AppConfig.useDialogProg) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                return;
            }

            handler45.post(new Runnable() {
                @Override
                public void run() {
                    if (items != null && items.size() > 0) {
                        setEmptyState(false);

                        mainItems = items;
                        requestSections(items);
                    } else {
                        if (AppConfig.useDialogProg) {
                            showDefaultProgDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }

                        setEmptyState(true);
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler45 == null) {
                if (AppConfig.useDialogProg) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                return;
            }

            handler45.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useDialogProg) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    setEmptyState(true);
                }
            });
        }
    };

    /**
     * For each of playlists, albums and tracks, finds the first non-null entry that offers it,
     * adds one to expectedCount per kind found, then requests each kind found. Example: entries A
     * (playlists, albums) and B (albums, tracks) give playlists and albums from A and tracks from
     * B, and expectedCount grows by 3. All counting is done before any request is sent, so no
     * reply can reach the threshold before every request is counted.
     */
    private void requestSections(List<TiDalMainBaseItem> items) {
        if (items == null || items.size() <= 0) {
            return;
        }

        int size = items.size();

        boolean hasP = false;
        int playlistsIndex = -1;

        boolean hasA = false;
        int albumsIndex = -1;

        boolean hasT = false;
        int tracksIndex = -1;

        for (int i = 0; i < size; i++) {
            TiDalMainBaseItem item = items.get(i);

            if (item != null) {
                if (!hasP && item.hasPlaylists) {
                    hasP = true;
                    playlistsIndex = i;
                    expectedCount++;
                }

                if (!hasA && item.hasAlbums) {
                    hasA = true;
                    albumsIndex = i;
                    expectedCount++;
                }

                if (!hasT && item.hasTracks) {
                    hasT = true;
                    tracksIndex = i;
                    expectedCount++;
                }
            }
        }

        if (hasP) {
            // Each kind asks for its own image size string and 50 items from offset; the action
            // string in the reply decides which list the result fills.
            SearchApi.requestTracks("discovery", items.get(playlistsIndex).path, "playlists", "320x214", offset, 50, sectionDataListener);
        }

        if (hasA) {
            SearchApi.requestTracks("discovery", items.get(albumsIndex).path, "albums", "160x160", offset, 50, sectionDataListener);
        }

        if (hasT) {
            SearchApi.requestTracks("discovery", items.get(tracksIndex).path, "tracks", "320x320", offset, 50, sectionDataListener);
        }
    }

    /**
     * Counts each reply and stores successful results in the list named by the action. Once the
     * count reaches expectedCount it refreshes the page. A failed request leaves its list
     * unchanged but still counts, so updateLists runs on the last reply however that reply ended.
     */
    SearchApi.TidalTracksCallback sectionDataListener = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(final String action, final int position, final List<TiDalTracksBaseItem> items) {
            loadedCount++;

            if (handler45 == null) {
                return;
            }

            // A reply whose action is none of these three is counted but stored nowhere.
            if (action.equals("playlists")) {
                playlistItems = items;
            } else if (action.equals("albums")) {
                albumItems = items;
            } else if (action.equals("tracks")) {
                trackItems = items;
            }

            if (loadedCount >= expectedCount) {
                updateLists();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            loadedCount++;

            if (loadedCount >= expectedCount) {
                updateLists();
            }
        }
    };


    /**
     * Shows each section only when its list has items and gives that list to its adapter, then
     * hides the loading indicator. If all three lists are null or empty, the whole content area is
     * replaced by the empty message instead.
     */
    private void updateLists() {
        boolean isPlaylistsEmpty = playlistItems == null || playlistItems.size() == 0;
        boolean isAlbumsEmpty = albumItems == null || albumItems.size() == 0;
        boolean isTracksEmpty = trackItems == null || trackItems.size() == 0;

        if (isPlaylistsEmpty && isAlbumsEmpty && isTracksEmpty) {
            if (AppConfig.useDialogProg) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            setEmptyState(true);
            return;
        }

        if (isPlaylistsEmpty) {
            playlistsContent.setVisibility(View.GONE);
        } else {
            playlistsContent.setVisibility(View.VISIBLE);
            playlistAdapter.setData(playlistItems);
            playlistAdapter.notifyDataSetChanged();
        }

        if (isAlbumsEmpty) {
            albumsContent.setVisibility(View.GONE);
        } else {
            albumsContent.setVisibility(View.VISIBLE);
            albumAdapter.setData(albumItems);
            albumAdapter.notifyDataSetChanged();
        }

        if (isTracksEmpty) {
            tracksContent.setVisibility(View.GONE);
        } else {
            tracksContent.setVisibility(View.VISIBLE);
            trackAdapter.setData(trackItems);
            trackAdapter.notifyDataSetChanged();
        }

        if (AppConfig.useDialogProg) {
            showDefaultProgDialog();
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Compares the tapped track with the album info of the currently selected device; title, album
     * and artist must all be equal. Without a selected device it returns false, so playback goes
     * ahead.
     */
    private boolean isCurrentAlbum(TiDalTracksBaseItem track) {
        DeviceItem selDevice = WAApplication.instance.currentDevice;

        if (selDevice == null) {
            return false;
        } else {
            DeviceInfoExt devExt = selDevice.devInfoExt;
            AlbumInfo aiExt = devExt.albumInfo;

            if (aiExt.title.equals(track.title) && devExt.albumInfo.album.equals(track.album) && devExt.albumInfo.artist.equals(track.artist)) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Always makes the hosting activity's center menu visible, which requires the host to be a
     * MusicContentPagersActivity for the cast to succeed. With true it also shows the loading
     * indicator and hides it again after 3 seconds.
     */
    private void showLoading(boolean isShow) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);

        if (isShow) {
            if (AppConfig.useDialogProg) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;

                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
            }

            handler45.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useDialogProg) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            }, 3000);
        }
    }


    /**
     * Switches between the content area and the empty-result message, so exactly one of the two is
     * visible after each call.
     */
    private void setEmptyState(boolean isEmpty) {
        if (isEmpty) {
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler45 == null) {
                    return;
                }

                // Track rows are redrawn through the handler so the adapter is touched on the
                // handler's thread, not on the thread that delivered the message.
                handler45.post(new Runnable() {
                    @Override
                    public void run() {
                        if (trackAdapter != null) {
                            trackAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }


    protected void applyTheme() {
        applyThemeIcons();
    }

    /**
     * Tints each section header icon with the text color, and colors header text and "more" labels
     * with the overlay color. A drawable that tinting returns as null is skipped, but the text
     * color is still set.
     */
    private void applyThemeIcons() {
        int cOverlay = ThemeColors.colorOverlay;
        int cText = ThemeColors.colorText;

        Drawable frontBg;
        Drawable frontArrow = resources.getDrawable(R.drawable.select_icon_menu_local_more);

        frontBg = resources.getDrawable(R.drawable.sourcemanage_tidalhome_005);
        frontBg = SkinStrings.tintDrawable(WAApplication.instance, frontBg, cText);
        if (frontBg != null) {
            frontBg.setBounds(0, 0, frontBg.getMinimumWidth(), frontBg.getMinimumHeight());
            playlistsGroupTitle.setCompoundDrawables(frontBg, null, null, null);
        }
        playlistsGroupTitle.setTextColor(cOverlay);

        // This one tinted arrow is shared by all three "more" labels, and its bounds are reset to
        // its minimum size before each use below.
        frontArrow = SkinStrings.tintDrawable(WAApplication.instance, frontArrow, cOverlay);
        if (frontArrow != null) {
            frontArrow.setBounds(0, 0, frontArrow.getMinimumWidth(), frontArrow.getMinimumHeight());
            playlistsMore.setCompoundDrawables(null, null, frontArrow, null);
        }
        playlistsMore.setTextColor(cOverlay);

        frontBg = resources.getDrawable(R.drawable.sourcemanage_tidalhome_009);
        frontBg = SkinStrings.tintDrawable(WAApplication.instance, frontBg, cText);
        if (frontBg != null) {
            frontBg.setBounds(0, 0, frontBg.getMinimumWidth(), frontBg.getMinimumHeight());
            albumsGroupTitle.setCompoundDrawables(frontBg, null, null, null);
        }
        albumsGroupTitle.setTextColor(cOverlay);

        if (frontArrow != null) {
            frontArrow.setBounds(0, 0, frontArrow.getMinimumWidth(), frontArrow.getMinimumHeight());
            albumsMore.setCompoundDrawables(null, null, frontArrow, null);
        }
        albumsMore.setTextColor(cOverlay);

        frontBg = resources.getDrawable(R.drawable.sourcemanage_tidalhome_010);
        frontBg = SkinStrings.tintDrawable(WAApplication.instance, frontBg, cText);
        if (frontBg != null) {
            frontBg.setBounds(0, 0, frontBg.getMinimumWidth(), frontBg.getMinimumHeight());
            tracksGroupTitle.setCompoundDrawables(frontBg, null, null, null);
        }
        tracksGroupTitle.setTextColor(cOverlay);

        if (frontArrow != null) {
            frontArrow.setBounds(0, 0, frontArrow.getMinimumWidth(), frontArrow.getMinimumHeight());
            tracksMore.setCompoundDrawables(null, null, frontArrow, null);
        }
        tracksMore.setTextColor(cOverlay);
    }

}
