/*
 * Builds the Tidal "What's New" page, with up to three sections: playlists, albums and tracks. On
 * every resume it opens a loading dialog and fetches the featured categories through
 * SearchApi.fetchWhatsNew. For the first category flagged for each kind it requests that kind's
 * items, and counts requests and answers in static counters. When the answers match the requests,
 * onAllDataLoaded fills or hides each section, or shows the empty view. Grid taps open a detail
 * fragment, track taps build a play queue (or hand it to alarm selection), and the "more" labels
 * open full-list fragments fed with mainItems.
 */
package com.galsaza.view.pagesmsccontent.tidal.whatnew;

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
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.SearchApi;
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
 * Observes menu messages through update; a fragment-hide message makes the track list redraw.
 */
public class FragTidalWhatsNew extends FragTidalBase implements Observer {
    private Button btnBack = null;
    private Button btnMore = null;
    private TextView tvTitle = null;

    /**
     * Callbacks post their view changes through this handler, and the 20 s and 3 s dialog timeouts
     * are scheduled on it.
     */
    private Handler uiHandler = new Handler();

    private Resources resources = null;

    private LinearLayout layoutPlaylists = null;
    private RelativeLayout titleLayoutPlaylists = null;
    private TextView groupPlaylists = null;
    private TextView morePlaylists = null;
    private ExpendGridView gridPlaylists = null;

    private LinearLayout layoutAlbums = null;
    private RelativeLayout titleLayoutAlbums = null;
    private TextView groupAlbums = null;
    private TextView moreAlbums = null;
    private ExpendGridView gridAlbums = null;

    private LinearLayout layoutTracks = null;
    private RelativeLayout titleLayoutTracks = null;
    private TextView groupTracks = null;
    private TextView moreTracks = null;
    private ExpendListView listTracks = null;


    private LinearLayout layoutContent = null;
    private RelativeLayout layoutEmpty = null;
    private TextView textEmpty = null;


    /**
     * Featured categories from the last successful fetch; playTrackAt searches it again for the
     * tracks category, and each "more" click hands it to the next fragment, so it is null until a
     * fetch succeeds.
     */
    private List<TiDalMainBaseItem> mainItems = null;

    /**
     * These three lists are filled by tracksDataListener according to the type string;
     * onAllDataLoaded treats null and empty alike as a section to hide.
     */
    private List<TiDalTracksBaseItem> playlistItems = null;
    private List<TiDalTracksBaseItem> albumItems = null;
    private List<TiDalTracksBaseItem> trackItems = null;

    private AlbumGridAdapter playlistAdapter = null;
    private AlbumGridAdapter albumAdapter = null;
    private DiscoveryListAdapter trackAdapter = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views and listeners are built only when rootView is still null; later calls return the
        // same view, so state set here survives a return from the back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_universe, null);

            initViews();
            bindListeners();
            // Runs after initViews because applyTitleDrawables reads resources and the header
            // views that initViews assigns.
            onSkinChanged();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        // Kept for applyTitleDrawables, which loads the section icons from it.
        resources = WAApplication.instance.getResources();

        btnBack = (Button) rootView.findViewById(R.id.vback);
        tvTitle = (TextView) rootView.findViewById(R.id.vtitle);
        btnMore = (Button) rootView.findViewById(R.id.vmore);
        btnMore.setVisibility(View.VISIBLE);
        tvTitle.setText((SkinStrings.getString("tidal_What_s_New")).toUpperCase());

        super.initPageView(rootView);

        layoutPlaylists = (LinearLayout) rootView.findViewById(R.id.content_playlists);
        titleLayoutPlaylists = (RelativeLayout) rootView.findViewById(R.id.vtitle_playlists);
        groupPlaylists = (TextView) rootView.findViewById(R.id.grounp_playlists);
        morePlaylists = (TextView) rootView.findViewById(R.id.vmore_playlists);
        gridPlaylists = (ExpendGridView) rootView.findViewById(R.id.vgrid_playlists);

        morePlaylists.setText((SkinStrings.getString("tidal_More")));
        // Each section starts GONE; only onAllDataLoaded makes a section visible, once its data
        // has arrived.
        playlistAdapter = new AlbumGridAdapter(getActivity(), "playlists", 4);
        gridPlaylists.setAdapter(playlistAdapter);
        groupPlaylists.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
        layoutPlaylists.setVisibility(View.GONE);

        layoutAlbums = (LinearLayout) rootView.findViewById(R.id.content_albums);
        titleLayoutAlbums = (RelativeLayout) rootView.findViewById(R.id.vtitle_albums);
        groupAlbums = (TextView) rootView.findViewById(R.id.grounp_albums);
        moreAlbums = (TextView) rootView.findViewById(R.id.vmore_albums);
        gridAlbums = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);

        moreAlbums.setText((SkinStrings.getString("tidal_More")));
        albumAdapter = new AlbumGridAdapter(getActivity(), "albums", 4);
        gridAlbums.setAdapter(albumAdapter);
        groupAlbums.setText(SkinStrings.getString("tidal_Albums").toUpperCase());
        layoutAlbums.setVisibility(View.GONE);

        layoutTracks = (LinearLayout) rootView.findViewById(R.id.content_tracks);
        titleLayoutTracks = (RelativeLayout) rootView.findViewById(R.id.vtitle_tracks);
        groupTracks = (TextView) rootView.findViewById(R.id.grounp_tracks);
        moreTracks = (TextView) rootView.findViewById(R.id.vmore_tracks);
        listTracks = (ExpendListView) rootView.findViewById(R.id.vgrid_tracks);

        moreTracks.setText((SkinStrings.getString("tidal_More")));
        trackAdapter = new DiscoveryListAdapter(getActivity(), 10);

        // The adapter gets the same alarmMode flag that playTrackAt branches on.
        trackAdapter.setAlarmMode(alarmMode);
        listTracks.setAdapter(trackAdapter);
        groupTracks.setText(SkinStrings.getString("tidal_Tracks").toUpperCase());
        layoutTracks.setVisibility(View.GONE);

        // Exactly one of layoutContent and layoutEmpty is visible at a time, switched by
        // setEmptyVisible.
        layoutContent = (LinearLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);
        layoutEmpty = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        textEmpty = (TextView) rootView.findViewById(R.id.emtpy_textview);
        textEmpty.setText(SkinStrings.getString("tidal_NO_Result"));
    }

    @Override
    public void bindListeners() {
        // All five buttons and labels share one listener, which tells them apart by reference.
        btnBack.setOnClickListener(clickListener);
        btnMore.setOnClickListener(clickListener);

        morePlaylists.setOnClickListener(clickListener);
        moreAlbums.setOnClickListener(clickListener);
        moreTracks.setOnClickListener(clickListener);

        // Positions from the grids index straight into playlistItems and albumItems, so those
        // lists must match what the adapters were given.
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
                playTrackAt(position);
            }
        });
        // Option requests for a track row come back through tracksLoadListener.
        trackAdapter.setOnTrackLoadListener(tracksLoadListener);
    }

    /**
     * Outside alarm mode, tapping the track the current device already plays queues nothing;
     * setLoading(false) only shows the center menu. Otherwise every track becomes an AlbumInfo
     * (conversions that return null are dropped) and the tapped position is the start index.
     */
    private void playTrackAt(int index) {
        if (!alarmMode && isCurrentlyPlaying(trackItems.get(index))) {
            setLoading(false);
            return;
        }

        List<TiDalTracksBaseItem> datas = trackItems;

        if (datas != null && datas.size() > 0) {
            int size = datas.size();
            TiDalMainBaseItem item = null;
            TiDalTracksBaseItem itemTrack = null;
            AlbumInfo infoPlay = null;
            List<AlbumInfo> trackAlbums = new ArrayList<AlbumInfo>();
            for (int i = 0; i < size; i++) {
                infoPlay = TiDalTracksBaseItem.covert2AlbumInfo(datas.get(i));
                if (infoPlay != null) {
                    trackAlbums.add(infoPlay);
                }
            }

            // The queue is named after the visible page title.
            String sourceName = tvTitle.getText().toString();
            int index1 = -1;
            boolean hasTracks = false;

            // Finds the first category with hasTracks, the same one requestSections used, so the
            // search URL points at the list that was shown; without such a category nothing is
            // played.
            for (int i = 0; i < mainItems.size(); i++) {
                item = mainItems.get(i);
                if (item != null
                        && item.hasTracks) {
                    index1 = i;
                    hasTracks = true;
                    break;
                }
            }

            if (!hasTracks) {
                return;
            }

            item = mainItems.get(index1);

            if (item == null) {
                return;
            }

            // Uses the same offset (pageOffset) and count (50) as the tracks request in
            // requestSections, so the queue's source URL describes the same page of results.
            String searchUrl = TidalUrlBuilder.buildUrl("featured", item.path, "tracks", pageOffset, 50);

            SourceItemBase source = new SourceItemBase();

            source.Name = sourceName;
            source.Source = "Tidal";
            source.SearchUrl = searchUrl;
            source.isRadio = false;

            // In alarm mode the source is renamed, e.g. a track titled "Intro" yields "Intro - "
            // followed by the localized What's New string. The queue then goes to
            // openAlarmMusicSelect instead of playback.
            if (alarmMode) {
                itemTrack = datas.get(index);
                source.Name = itemTrack.title + " - " + SkinStrings.getString("tidal_What_s_New");
                openAlarmMusicSelect(source, trackAlbums, index);
            } else {
                // isLogin becomes 1, with the user id, only when the stored user info's msg equals
                // "Auto_Define"; missing info or any other msg gives 0.
                TiDalGetUserInfoItem itemInfo = TidalAccountManager.getInstance().getUserInfo();
                if (itemInfo != null && itemInfo.msg != null && itemInfo.msg.equals("Auto_Define")) {
                    source.isLogin = 1;
                    source.userID = itemInfo.userId;
                } else {
                    source.isLogin = 0;
                }

                // After queuing, setLoading(true) shows the loading dialog, which closes by itself
                // after 3000 ms.
                PlaybackService.playQueue(source, trackAlbums, index);
                setLoading(true);
            }
        }
    }

    /**
     * The album grid item is converted, and its song_id is copied into album_id before the detail
     * fragment opens in "albums" mode. The detail fragment is added into R.id.vfrag and this
     * fragment is hidden rather than removed.
     */
    private void openAlbumDetail(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = TiDalTracksBaseItem.covert2TracksBaseItem(albumItems.get(position));
        item.album_id = item.song_id;
        frag.setItem(item, "albums");
        FragmentSwitcher.addFragment(getActivity(),
                R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    /**
     * Playlists are passed to the detail fragment unconverted, in "playlists" mode.
     */
    private void openPlaylistDetail(int position) {
        FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item = playlistItems.get(position);
        frag.setItem(item, "playlists");
        FragmentSwitcher.addFragment(getActivity(),
                R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onSkinChanged() {
        // Lets the base class restyle first, then retints the section headers.
        super.onSkinChanged();
        // 更新主题
        applyTitleDrawables();
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so returning to this page reissues all requests.
        super.onResume();
        loadContent();
    }

    /**
     * Private and only read in this class, so every request here uses offset 0.
     */
    private static int pageOffset = 0;

    /**
     * Shows a loading dialog and schedules a forced close after 20000 ms in case no callback ever
     * closes it. Then it hides the empty view and queues the fetch on uiHandler, so the fetch
     * starts after the current message finishes.
     */
    private void loadContent() {

        // useCustomDialog selects the base class's dialog (configured via dialogProgItem) or the
        // application-wide one; every close elsewhere repeats the same choice.
        if (AppConfig.useCustomDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 20000);

        setEmptyVisible(false);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                SearchApi.fetchWhatsNew(mainDataListener);
            }
        });
    }

    // The sections are shown once every requested section has answered.
    private static int totalRequests = 0;
    /**
     * Failures count as answers too, so one failed section still lets the others render. Example:
     * if all three kinds are found, totalRequests rises by 3, and the third answer calls
     * onAllDataLoaded.
     */
    private static int completedRequests = 0;

    /**
     * Both outcomes are handed to uiHandler before touching views.
     */
    SearchApi.TidalResultCallback mainDataListener = new SearchApi.TidalResultCallback() {
        @Override
        public void onSuccess(final List<TiDalMainBaseItem> items) {
            if (uiHandler == null) {
                if (AppConfig.useCustomDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-empty list is kept and fanned out into section requests; the dialog
                    // stays open until onAllDataLoaded. If no category carries any flag, no
                    // request is sent, so only the 20 s timeout closes the dialog.
                    if (items != null && items.size() > 0) {
                        setEmptyVisible(false);
                        mainItems = items;
                        requestSections(items);
                    } else {
                        if (AppConfig.useCustomDialog) {
                            showDefaultProgDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        setEmptyVisible(true);
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (uiHandler == null) {
                if (AppConfig.useCustomDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    setEmptyVisible(true);
                }
            });
        }
    };

    /**
     * Picks the first non-null category for each kind; one category may supply several kinds.
     * Example: [A(hasAlbums), B(hasPlaylists, hasTracks)] gives indexAlbums 0, indexPlaylists 1
     * and indexTracks 1, and adds 3 to totalRequests.
     */
    private void requestSections(List<TiDalMainBaseItem> items) {
        if (items != null && items.size() > 0) {
            int size = items.size();
            TiDalMainBaseItem item;
            boolean hasPlaylists = false;
            boolean hasAlbums = false;
            boolean hasTracks = false;

            int indexPlaylists = -1;
            int indexAlbums = -1;
            int indexTracks = -1;


            for (int i = 0; i < size; i++) {
                item = items.get(i);
                if (item == null) {
                    continue;
                }

                if (!hasPlaylists && item.hasPlaylists) {
                    indexPlaylists = i;
                    hasPlaylists = true;
                    ++totalRequests;
                }
                if (!hasAlbums && item.hasAlbums) {
                    indexAlbums = i;
                    hasAlbums = true;
                    ++totalRequests;
                }
                if (!hasTracks && item.hasTracks) {
                    indexTracks = i;
                    hasTracks = true;
                    ++totalRequests;
                }
            }
            // All counting happens before any request is sent, so even an immediate answer sees
            // the full total. Each kind is sent with its own size string.
            if (hasPlaylists) {
                SearchApi.requestTracks("featured", items.get(indexPlaylists).path,
                        "playlists",
                        "320x214", pageOffset, 50, tracksDataListener);
            }
            if (hasAlbums) {
                SearchApi.requestTracks("featured", items.get(indexAlbums).path,
                        "albums",
                        "160x160", pageOffset, 50, tracksDataListener);
            }
            if (hasTracks) {
                SearchApi.requestTracks("featured", items.get(indexTracks).path,
                        "tracks",
                        "320x320", pageOffset, 50, tracksDataListener);
            }
        }
    }


    /**
     * Each answer is routed by its type string into the matching list. An unexpected type is
     * stored nowhere but still counts as an answer.
     */
    SearchApi.TidalTracksCallback tracksDataListener = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(String type, int offset,
                              List<TiDalTracksBaseItem> items) {
            // The answer is counted before the handler check, so completedRequests keeps in step
            // with the requests even when the handler check returns early.
            ++completedRequests;
            if (uiHandler == null) {
                return;
            }

            if (type.equals("playlists")) {
                playlistItems = items;
            } else if (type.equals("albums")) {
                albumItems = items;
            } else if (type.equals("tracks")) {
                trackItems = items;
            }

            if (completedRequests >= totalRequests) {
                onAllDataLoaded();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            ++completedRequests;

            if (completedRequests >= totalRequests) {
                onAllDataLoaded();
            }
        }
    };

    /**
     * If no section has data, it closes the dialog and shows the empty view. Otherwise it shows
     * each section that has data, hides the rest, and closes the dialog.
     */
    private void onAllDataLoaded() {
        boolean noPlaylist = false;
        boolean noAlbums = false;
        boolean noTracks = false;

        if (playlistItems == null || playlistItems.size() == 0) {
            noPlaylist = true;
        }

        if (albumItems == null || albumItems.size() == 0) {
            noAlbums = true;
        }

        if (trackItems == null || trackItems.size() == 0) {
            noTracks = true;
        }


        if (noPlaylist && noAlbums && noTracks) {
            if (AppConfig.useCustomDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            setEmptyVisible(true);
            return;
        }

        if (noPlaylist) {
            layoutPlaylists.setVisibility(View.GONE);
        } else {
            layoutPlaylists.setVisibility(View.VISIBLE);
            playlistAdapter.setData(playlistItems);
            playlistAdapter.notifyDataSetChanged();
        }

        if (noAlbums) {
            layoutAlbums.setVisibility(View.GONE);
        } else {
            layoutAlbums.setVisibility(View.VISIBLE);
            albumAdapter.setData(albumItems);
            albumAdapter.notifyDataSetChanged();
        }

        if (noTracks) {
            layoutTracks.setVisibility(View.GONE);
        } else {
            layoutTracks.setVisibility(View.VISIBLE);
            trackAdapter.setData(trackItems);
            trackAdapter.notifyDataSetChanged();
        }

        if (AppConfig.useCustomDialog) {
            showDefaultProgDialog();
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * The host activity must be a MusicContentPagersActivity, since the cast is unconditional; the
     * center menu is shown on every call. Only true also opens the loading dialog, with a 3000 ms
     * auto-close.
     */
    private void setLoading(boolean loading) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);

        if (loading) {
            if (AppConfig.useCustomDialog) {
                dialogProgItem.cxt = getActivity();
                dialogProgItem.message = "";
                dialogProgItem.visible = true;
                dialogProgItem.bNavigationBackClick = true;
                dialogProgItem.bAutoDefineDialog = true;
                showDialogProg(dialogProgItem);
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            }, 3000);
        }
    }

    /**
     * False when no device is selected. Otherwise all three of title, album and artist must be
     * equal strings; devInfoExt, its albumInfo and those three fields are expected to be non-null.
     */
    private boolean isCurrentlyPlaying(TiDalTracksBaseItem trackItem) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return false;
        }

        DeviceInfoExt infoExt = deviceItem.devInfoExt;

        return infoExt.albumInfo.title.equals(trackItem.title)
                && infoExt.albumInfo.album.equals(trackItem.album)
                && infoExt.albumInfo.artist.equals(trackItem.artist);
    }


    /**
     * Shows the empty view or the content layout, never both.
     */
    private void setEmptyVisible(boolean emptyVisible) {
        if (emptyVisible) {
            layoutContent.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        } else {
            layoutContent.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the tracks are converted to AlbumInfo (null
     * conversions dropped) and passed to showTrackList. The base class's option entries are then
     * set up, and the options dialog opens anchored on listTracks.
     */
    DiscoveryListAdapter.OnTrackLoadListener tracksLoadListener = new DiscoveryListAdapter.OnTrackLoadListener() {
        @Override
        public void onTracksLoaded(int position, List<TiDalTracksBaseItem> items) {
            if (items == null || items.size() <= 0) {
                return;
            }
            int size = items.size();

            List<AlbumInfo> mAlbums = new ArrayList<AlbumInfo>();
            AlbumInfo info;
            for (int i = 0; i < size; i++) {
                info = TiDalTracksBaseItem.covert2AlbumInfo(items.get(i));
                if (info != null) {
                    mAlbums.add(info);
                }
            }

            showTrackList(mAlbums, position);

            setFirstOptionVisible(false);
            refreshAddVisibility();
            setOptionVisible(5, true);
            setOptionVisible(5, true);
            setOptionVisible(8, true);
            refreshPlayNextEnabled();
            showOptionsDialog(listTracks);
        }
    };

    /**
     * Back closes the custom dialog first when that mode is on, then pops the back stack. The
     * other branches add a fragment into R.id.vfrag and hide this one.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == btnBack) {
                if (AppConfig.useCustomDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == btnMore) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalWhatsNew.this);
            } else if (v == morePlaylists) {
                FragTabWhatsNewGridViewTracks frag = new FragTabWhatsNewGridViewTracks();
                String subItem = SkinStrings.getString("tidal_Playlists");
                // The sub-page title is the current title text, then ": ", then the localized
                // section name; the whole category list goes along so the next page can pick its
                // own category.
                frag.setData(mainItems, tvTitle.getText().toString() + ": " + subItem, "playlists");
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalWhatsNew.this);
            } else if (v == moreAlbums) {
                FragTabWhatsNewGridViewTracks frag = new FragTabWhatsNewGridViewTracks();
                String subItem = SkinStrings.getString("tidal_Albums");
                frag.setData(mainItems, tvTitle.getText().toString() + ": " + subItem, "albums");
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalWhatsNew.this);
            } else if (v == moreTracks) {
                FragTabWhatsNewListViewTracks frag = new FragTabWhatsNewListViewTracks();
                String subItem = SkinStrings.getString("tidal_Tracks");
                frag.setItems(mainItems, tvTitle.getText().toString() + ": " + subItem, "tracks");
                FragmentSwitcher.addFragment(getActivity(),
                        R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTidalWhatsNew.this);
            }
        }
    };

    /**
     * The base class handles the message first. A fragment-hide message then redraws the track
     * rows on uiHandler's thread.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject bObject = (MessageMenuObject) data;
            if (bObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.post(new Runnable() {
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

    /**
     * Header icons are tinted with colorText and "more" arrows with colorOverlay, and all label
     * text uses colorOverlay. One tinted moreDrawable object is shared by all three "more" labels,
     * so any change to it shows on all of them.
     */
    private void applyTitleDrawables() {
        int overlayColor = ThemeColors.colorOverlay;
        int skinColor = ThemeColors.colorText;

        Drawable drawable;
        Drawable moreDrawable;

        drawable = SkinStrings.tintDrawable(
                WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_005),
                skinColor);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            groupPlaylists.setCompoundDrawables(drawable, null, null, null);
        }
        groupPlaylists.setTextColor(overlayColor);

        moreDrawable = SkinStrings.tintDrawable(
                WAApplication.instance,
                resources.getDrawable(R.drawable.select_icon_menu_local_more),
                ThemeColors.colorOverlay);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            morePlaylists.setCompoundDrawables(null, null, moreDrawable, null);
        }
        morePlaylists.setTextColor(overlayColor);

        drawable = SkinStrings.tintDrawable(
                WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_009),
                skinColor);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            groupAlbums.setCompoundDrawables(drawable, null, null, null);
        }
        groupAlbums.setTextColor(overlayColor);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            moreAlbums.setCompoundDrawables(null, null, moreDrawable, null);
        }
        moreAlbums.setTextColor(overlayColor);

        drawable = SkinStrings.tintDrawable(
                WAApplication.instance,
                resources.getDrawable(R.drawable.sourcemanage_tidalhome_010),
                skinColor);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            groupTracks.setCompoundDrawables(drawable, null, null, null);
        }
        groupTracks.setTextColor(overlayColor);

        if (moreDrawable != null) {
            moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
            moreTracks.setCompoundDrawables(null, null, moreDrawable, null);
        }
        moreTracks.setTextColor(overlayColor);
    }

}
