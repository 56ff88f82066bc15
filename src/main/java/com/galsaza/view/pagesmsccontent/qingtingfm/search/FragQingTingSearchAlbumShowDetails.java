/*
 * Shows the tracks of one QingTing FM album picked from search, loads them page by page, and lets
 * the user play them, pick one as alarm music or save the album as a preset. The album must be
 * handed in through setAlbum before the view is built, because initViews, onActivityCreated and
 * every request read its id, title and cover. Tracks flow from QingTingRequest into loadCallback,
 * are stamped with album data, added to trackList and pushed to the adapter through
 * updateTrackList. The play button then compares the device's current track with the loaded tracks
 * to decide between toggling playback and starting the album from the first track.
 */
package com.galsaza.view.pagesmsccontent.qingtingfm.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingtingfm.QingTingRequest;
import com.galsaza.action.qingting.QingTingUrls;
import com.galsaza.adapter.qingting.QingTingTrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qingting.QingTingItem;
import com.galsaza.model.qingting.Track;
import com.galsaza.model.qingting.album.QingTingAlbum;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragTabQingTingBase;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class FragQingTingSearchAlbumShowDetails extends FragTabQingTingBase implements Observer {

    /**
     * Header row added to the list above the tracks; it holds the banner image and the play and
     * preset buttons.
     */
    public View headView = null;
    public TextView titleView = null;
    public Button backButton = null;
    public Button moreButton = null;
    public ImageView headBgView = null;
    public ImageView playView = null;
    public ImageView presetView = null;
    /**
     * Every adapter update, dialog timeout and play-state refresh is posted here, so these steps
     * run in order on the thread that created the fragment.
     */
    public Handler handler = new Handler();
    private QingTingAlbum album = null;

    /**
     * Page requested next, starting at 1; it only moves forward in onLoadMore after a page came
     * back with tracks.
     */
    private int pageNo = 1;
    /**
     * Set while a page request is in flight, so a second pull-up does not start a parallel request
     * for the same page.
     */
    private boolean loading = false;
    /**
     * True after the last page returned at least one track, false after an empty page or a
     * failure; it decides whether onLoadMore moves to the next page or asks for the same page
     * again.
     */
    private boolean hasMore = false;
    private final int pageSize = 50;
    /**
     * Total reported by the server and the number of tracks received so far; when they are equal
     * and not zero, loadTracks sends no request.
     */
    private int totalCount = 0;
    private int loadedCount = 0;
    private Resources resources = null;
    /**
     * All tracks received for this album. It outlives the view, so a rebuilt view shows them again
     * without a new request.
     */
    private List<Track> trackList = null;


    public FragQingTingSearchAlbumShowDetails() {
        super();
    }


    public void setAlbum(QingTingAlbum album) {
        this.album = album;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The inflated root is kept and reused when the fragment's view is rebuilt, for
            // example on return from the back stack.
            rootView = inflater.inflate(R.layout.frag_qingting_basechoice_albuminfo_detail, null);
        } else {
            // A reused root may still be attached to its old container; Android refuses to add a
            // view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        initViews();
        bindListeners();
        updatePresetVisibility();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loading = false;
        // A new adapter is set on every call, so getTrackAdapter always returns the adapter of the
        // current view.
        listView.setAdapter(createAdapter());

        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth, (int) getResources().getDimension(R.dimen.width_150));
        // The banner is loaded as a bitmap sized to the drawer width and the 150 dimension, with
        // the global banner as placeholder and error image.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setPlaceHolderResId(R.drawable.global_banner).setErrorResId(R.drawable.global_banner).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setSize(size).build();

        GlideMgtUtil.loadBitmap(getContext(), album.coverUrl, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap resource) {
                BackgroundImageLoader.setBitmap(headBgView, resource);
            }

            @Override
            public void onError() {
                BackgroundImageLoader.loadResource(headBgView, getActivity(), R.drawable.global_banner);
            }
        });

        // First time: fetch page 1. Later: show the tracks already held without a network call.
        if (trackList == null) {
            loadTracks();
        } else {
            updateTrackList(trackList);
        }
    }

    private void loadTracks() {
        // Returns at once while a request is running; loading is cleared again by the callback or
        // by the "all loaded" branch below.
        if (loading) {
            return;
        }
        loading = true;

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qingtingfm_Loading____"));
        // 15秒后自动关闭dialog
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15 * 1000);

        setEmptyVisible(rootView, false);

        // A request is sent while the server total is unknown (zero) or not yet reached. Example:
        // total 120 and 100 loaded sends a request; total 100 and 100 loaded falls through.
        if (totalCount != loadedCount || totalCount == 0) {
            QingTingRequest.getAlbumTracks(ActionManager.getInstance().getSession().token, album.id, pageNo, pageSize, loadCallback);
            return;
        }
        if (handler == null) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }
        // Everything is loaded, so the pending 15 second timeout is removed and the dialog is
        // closed and the pull-up indicator stopped right away.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loading = false;
                finishLoading();
            }
        });

    }

    /**
     * Receives each page of tracks. Counters and the dialog are updated at once; the list changes
     * are posted to the handler.
     */
    QingTingRequest.TracksCallback loadCallback = new QingTingRequest.TracksCallback() {
        @Override
        public void onSuccess(int total, final List<Track> tracks) {
            loading = false;
            finishLoading();
            totalCount = total;
            // A null page counts as zero tracks, so loadedCount stays within what was really
            // received.
            loadedCount += (tracks == null ? 0 : tracks.size());

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            // Without an adapter, because the view is gone, the tracks of this page are not kept;
            // only the counters above were updated.
            if (getTrackAdapter() == null) {
                return;
            }

            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracks != null && tracks.size() > 0) {
                        hasMore = true;
                        for (int i = 0, len = tracks.size(); i < len; i++) {
                            Track track = tracks.get(i);
                            if (track != null) {
                                // Every track gets the album's large thumbnail and the album title
                                // as album, creator and artist. isAlbumInList compares exactly
                                // these fields with the device's current track, so this stamping
                                // is what lets the play button recognise the album while it is
                                // playing.
                                track.coverUrl = album.thumbs.get("large_thumb");
                                track.album = album.title;
                                track.creator = album.title;
                                track.artist = album.title;
                            }
                        }

                        // The first page's list becomes trackList itself; later pages are appended
                        // to it in arrival order.
                        if (trackList == null) {
                            trackList = tracks;
                        } else {
                            trackList.addAll(tracks);
                        }

                        updateTrackList(trackList);
                    } else {
                        // An empty page only shows the empty view and disables the buttons when
                        // nothing was loaded before; with earlier pages present the list stays as
                        // it is.
                        if (trackList == null || trackList.size() <= 0) {
                            showEmptyView(true);
                            presetView.setEnabled(false);
                            playView.setEnabled(false);
                        }
                        hasMore = false;
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable err) {
            loading = false;
            hasMore = false;
            finishLoading();
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

            String failInfo = SkinStrings.getString("qingtingfm_Fail");
            WAApplication.instance.showToast(getActivity(), true, failInfo);

            // With nothing loaded, the play and preset buttons are turned off and the empty view
            // is shown; tracks already loaded stay usable.
            if (trackList == null || trackList.size() <= 0) {
                presetView.setEnabled(false);
                playView.setEnabled(false);
                showEmptyView(true);
            }

            // Passes trackList even when it is null, so the adapter is given whatever is currently
            // held.
            updateTrackList(trackList);
        }

    };

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        titleView.setText(album.title.toUpperCase());
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        // A reused root already has the old header in the list; it is removed so headers do not
        // pile up.
        if (headView != null) {
            listView.removeHeaderView(headView);
        }
        headView = LayoutInflater.from(getActivity()).inflate(R.layout.item_albumdetail_head_layout, null);
        // Header height is two fifths of the drawer width, for example a width of 1000 gives a
        // header of 400.
        headView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5));
        headBgView = (ImageView) headView.findViewById(R.id.vhead_favorite_bg);
        playView = (ImageView) headView.findViewById(R.id.vplay);
        presetView = (ImageView) headView.findViewById(R.id.vpreset);

        // The base class's view setup runs before the header is added to the list.
        initViews(rootView);
        listView.addHeaderView(headView);
        setEmptyText(rootView, SkinStrings.getString("content_No_Playlist"));
    }

    /**
     * Opens the preset dialog for this album, using every loaded track that converts to an
     * AlbumInfo.
     */
    private void addPreset() {
        QingTingTrackAdapter adapter = getTrackAdapter();
        if (adapter == null) {
            return;
        }

        int size = adapter.getTracks() == null ? 0 : adapter.getTracks().size();

        List<AlbumInfo> albums = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Track item = adapter.getTracks().get(i);
            if (item != null) {
                AlbumInfo info = QingTingItem.toAlbumInfo((QingTingItem) item);
                if (info != null) {
                    albums.add(info);
                }
            }
        }

        PresetModeItem item = new PresetModeItem();
        // The search URL points at the page currently in pageNo, not at page 1.
        String classUrl = QingTingUrls.getAlbumTracksUrl(ActionManager.getInstance().getSession().token, album.id, pageNo, pageSize);
        item.activity = getActivity();
        item.parent = rootView;
        item.search_id = 0;
        item.searchUrl = classUrl;
        item.title = album.title;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = album.coverUrl;
        item.albumlist = albums;
        // The queue name is the album title with a fixed QingTing suffix.
        item.queueName = album.title + "_#~qingting";
        item.sourceType = "Qingtingfm";
        item.isRadio = false;
        showPresetDialog(item);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragQingTingSearchMain fragSearch = new FragQingTingSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragSearch, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        presetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPreset();
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        // 监听加载数据，下拉刷新和上拉加载
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                onRefreshData();
                pullToRefreshLayout.refreshCompleted();
                if (getTrackAdapter() == null) {
                    return;
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if (hasMore) {
                    pageNo++;
                }
                loadTracks();
            }
        });
    }

    /**
     * True when a loaded track matches the device's current track by title, album and artist.
     * Returns false when there is no device or no adapter.
     */
    private boolean isAlbumInList() {
        DeviceItem slave = WAApplication.instance.currentDevice;
        if (slave == null) {
            return false;
        }

        DeviceInfoExt devInfoExt = slave.devInfoExt;
        QingTingTrackAdapter adapter = getTrackAdapter();
        if (adapter == null) {
            return false;
        }

        boolean isPlaying = false;
        List<Track> tracks = adapter.getTracks();
        if (tracks != null && tracks.size() > 0) {
            for (int i = 0, len = tracks.size(); i < len; i++) {
                Track track = tracks.get(i);
                if (devInfoExt.albumInfo.title.equals(track.title)
                        && devInfoExt.albumInfo.album.equals(track.album)
                        && devInfoExt.albumInfo.artist.equals(track.artist)) {
                    isPlaying = true;
                    break;
                }
            }
        }

        return isPlaying;
    }

    /**
     * Toggles playback when this album is the one on the device: STOPPED and PAUSED_PLAYBACK send
     * play and become PLAYING, PLAYING sends pause and becomes PAUSED_PLAYBACK, any other status
     * sends nothing and keeps its value. Otherwise playback starts with the first track.
     */
    private void togglePlayback() {
        DeviceItem slave = WAApplication.instance.currentDevice;
        if (slave == null) {
            return;
        }

        DeviceInfoExt devInfoExt = slave.devInfoExt;

        if (isAlbumInList()) {
            String status = devInfoExt.getDlnaPlayStatus();
            String nextState = status;
            if (status.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                nextState = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                nextState = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                nextState = "PLAYING";
            }

            // The new status is stored locally and shown on the icon at once, without waiting for
            // the device to report it.
            devInfoExt.setDlnaPlayStatusByLocal(nextState);
            updatePlayIcon(nextState);

        } else {
            playFromIndex(0);
        }
    }

    /**
     * Turns all loaded tracks into AlbumInfo entries and either plays them from the given index
     * or, in alarm mode, gives them to the alarm screen. Returns without action when no tracks are
     * loaded.
     */
    private void playFromIndex(int index) {
        QingTingTrackAdapter adapter = getTrackAdapter();
        if (adapter == null) {
            return;
        }

        int size = adapter.getTracks() == null ? 0 : adapter.getTracks().size();
        if (size == 0) {
            return;
        }

        List<AlbumInfo> traks = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            Track item = adapter.getTracks().get(i);
            if (item != null) {
                // Sets the album cover on the adapter's own track objects before converting them,
                // and sets album, creator and artist to the album title so they match the fields
                // stamped in loadCallback.
                item.coverUrl = album.coverUrl;
                AlbumInfo info = QingTingItem.toAlbumInfo((QingTingItem) item);
                if (info != null) {
                    info.album = album.title;
                    info.creator = album.title;
                    info.artist = album.title;
                    traks.add(info);
                }
            }
        }

        String classUrl = QingTingUrls.getAlbumTracksUrl(ActionManager.getInstance().getSession().token, album.id, pageNo, pageSize);
        SourceItemBase item = new SourceItemBase();
        item.Name = album.title;
        item.Source = "Qingtingfm";
        item.SearchUrl = classUrl;
        item.isRadio = false;
        item.SrcParent = album.title;
        item.PicUrl = album.coverUrl;

        // In alarm mode the tracks are not played; the choice goes back to the activity instead.
        if (alarmMode) {
            selectAlarmMusic(item, traks, index);
            return;
        }

        PlaybackService.playAlbums(item, traks, index);
        showPlayView();
    }

    /**
     * The chosen track is moved to the front of the list, and its title names the alarm item; the
     * activity must be an AlarmMusicSelectActivity here.
     */
    private void selectAlarmMusic(SourceItemBase item, List<AlbumInfo> traks, int trackId) {
        List<AlbumInfo> albums = rotateAlbumList(trackId, traks);
        MusicSourceContent msc = new MusicSourceContent(item, albums);
        AlarmMusicItem amItem = new AlarmMusicItem("", msc);
        amItem.setTitle(traks.get(trackId).title);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(amItem);
    }

    // Returns the list reordered to start at playIndex, wrapping around to the beginning.
    public static List<AlbumInfo> rotateAlbumList(int playIndex, List<AlbumInfo> mAlbums) {
        // Returns null for a null list or an index at or past the end. Example: [A, B, C, D] with
        // index 2 gives [C, D, A, B]. A negative index makes subList throw.
        if (mAlbums == null || playIndex >= mAlbums.size()) {
            return null;
        }
        List<AlbumInfo> newAlbumList = new ArrayList<AlbumInfo>();
        newAlbumList.addAll(mAlbums.subList(playIndex, mAlbums.size()));
        newAlbumList.addAll(mAlbums.subList(0, playIndex));
        return newAlbumList;
    }

    /**
     * Maps a device status to the header icon: STOPPED and PAUSED_PLAYBACK show the pause image,
     * PLAYING shows the play image, and any other status leaves the icon as it is.
     */
    private void updatePlayIcon(final String state) {
        if (state.equals("STOPPED")) {
            playView.setImageResource(R.drawable.select_icon_mymusic_pause);
        } else if (state.equals("PLAYING")) {
            playView.setImageResource(R.drawable.select_icon_mymusic_play);
        } else if (state.equals("PAUSED_PLAYBACK")) {
            playView.setImageResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    /**
     * Hides the preset button when the app config says so and then calls onDataEmpty.
     */
    public void updatePresetVisibility() {
        if (AppConfig.hidePreset) {
            presetView.setVisibility(View.GONE);
        } else {
            presetView.setVisibility(View.VISIBLE);
        }
        onDataEmpty();
    }

    /**
     * Builds the track adapter with the album's cover and title. The per-track action goes to
     * onTrackPlay, and a row click starts playback from that row.
     */
    private QingTingTrackAdapter createAdapter() {
        QingTingTrackAdapter adapter = new QingTingTrackAdapter(getActivity());
        adapter.setCoverUrl(album.coverUrl);
        adapter.setAlbumTitle(album.title);
        adapter.setOnTrackActionListener(new QingTingTrackAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(final int i, final List<Track> trackList) {
                onTrackPlay(i, trackList);
            }
        });

        adapter.setOnItemClickListener(new QingTingTrackAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final int i, List<Track> arrayList) {
                playFromIndex(i);
            }
        });

        return adapter;
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once a header is added, so the track
     * adapter is unwrapped from it. Returns null before the list exists.
     */
    public QingTingTrackAdapter getTrackAdapter() {
        if (listView == null) {
            return null;
        }

        QingTingTrackAdapter adapter = listView.getAdapter() instanceof HeaderViewListAdapter
                ? (QingTingTrackAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()
                : (QingTingTrackAdapter) listView.getAdapter();

        return adapter;
    }

    public void updateTrackList(final List<Track> tracks) {
        if (handler == null) {
            return;
        }

        // Posted so it runs after earlier posts, such as the list changes in loadCallback, and on
        // the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                QingTingTrackAdapter adapter = getTrackAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.setTracks(tracks);
                adapter.notifyDataSetChanged();

                refreshPlayState();
            }
        });

    }


    /**
     * Sets the header icon from the device's status when this album is playing, or to the stopped
     * image when not, then redraws the rows. The icon stays unchanged when no tracks are loaded or
     * no device is selected.
     */
    public void refreshPlayState() {
        QingTingTrackAdapter adapter = getTrackAdapter();
        if (adapter == null) {
            return;
        }

        List<Track> tracks = adapter.getTracks();
        if (tracks != null && tracks.size() > 0) {
            DeviceItem slave = WAApplication.instance.currentDevice;
            if (slave == null) {
                return;
            }

            DeviceInfoExt devInfoExt = slave.devInfoExt;
            if (isAlbumInList()) {
                updatePlayIcon(devInfoExt.getDlnaPlayStatus());
            } else {
                updatePlayIcon("STOPPED");
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MessageMenuObject) {
            // The observable may notify from any thread, so the refresh is posted to the handler;
            // only the fragment-hide menu message is handled.
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayState();
                    }
                });
            }
        }
    }


    /**
     * Called from updatePresetVisibility; it has no body here.
     */
    private void onDataEmpty() {
    }

    /**
     * Called on pull-down before the refresh indicator is stopped; it has no body here.
     */
    public void onRefreshData() {
    }

    /**
     * Receives the adapter's per-track action with the row index and the adapter's tracks; it has
     * no body here.
     */
    public void onTrackPlay(final int i, final List<Track> trackList) {
    }

}
