/*
 * Shows the stations of one QingTing album as a list under a header with a banner image, a play
 * button and a preset button. setAlbum must be called before the view is built, because view
 * setup, image loading and requests all read the album and cast it to QingTingAlbum. Stations are
 * fetched in pages of 50 through AlbumActions. Each page is stamped with the album's name and
 * image, appended to the shared stations list and pushed into the StationAdapter through handler
 * posts. Playing builds AlbumInfo entries and either sends them to PlaybackService or, in alarm
 * mode, hands them to the alarm picker; fragment-hide messages refresh the play icon.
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
import com.galsaza.action.qingting.AlbumActions;
import com.galsaza.adapter.qingting.StationAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.qingting.StationInfo;
import com.galsaza.model.qingting.StationItem;
import com.galsaza.model.qingting.album.AlbumBase;
import com.galsaza.model.qingting.album.QingTingAlbum;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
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

public class FragQingTingSearchStationsAlbumDetails extends FragTabQingTingBase implements Observer {

    public View headerView = null;

    public TextView titleView = null;

    public Button backButton = null;

    public Button moreButton = null;

    public ImageView headBgView = null;

    public ImageView playButton = null;

    public ImageView presetButton = null;

    /**
     * Created with the fragment, so posted runnables run on the thread that built it; every
     * adapter and view update below goes through it.
     */
    public Handler handler = new Handler();

    private AlbumBase album = null;

    private StationItem headItem = null;

    /**
     * When set, the first non-empty page inserts headItem at the top (if absent) and starts
     * playback from it.
     */
    private boolean pendingHeadInsert = false;

    /**
     * One-based page number sent with each request; it only advances on load-more while
     * hasMoreData is true.
     */
    private int pageIndex = 1;

    private boolean isLoading = false;

    private boolean hasMoreData = false;

    private final int pageSize = 50;

    /**
     * Offset reported by the last successful response; together with loadedCount it decides
     * whether a load-more skips the network.
     */
    private int requestedOffset = 0;

    private int loadedCount = 0;

    private Resources resources = null;

    /**
     * Accumulates every page across requests and outlives view recreation, so a rebuilt view
     * reuses it instead of refetching.
     */
    private List<StationItem> stations = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused; on reuse it is detached from its old parent, since
        // Android refuses to add a view that still has one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qingting_basechoice_albuminfo_detail, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // Runs on every creation, so initViews must tolerate a header that was added before.
        initViews();
        bindListeners();
        setupViewState();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared so the first request of a new view is not blocked by a flag left over from an
        // earlier one.
        isLoading = false;
        // A fresh adapter each time; the header added in initViews makes the ListView wrap it,
        // which getStationAdapter unwraps.
        listView.setAdapter(createAdapter());

        // Banner is decoded at menu-drawer width by the width_150 dimension, with the global
        // banner as placeholder and error image.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
                (int) getResources().getDimension(R.dimen.width_150));
        ImageLoadConfig options = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size).build();
        GlideMgtUtil.loadBitmap(getContext(), album.imageUrl, options, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap resource) {
                BackgroundImageLoader.setBitmap(headBgView, resource);
            }

            @Override
            public void onError() {
                BackgroundImageLoader.loadResource(headBgView, getActivity(), R.drawable.global_banner);
            }
        });
        // With no data yet a request is made; otherwise the saved stations are shown again without
        // network traffic.
        if (stations == null) {
            requestStations();
        } else {
            updateStations(stations);
        }
    }

    /**
     * Shows a loading dialog and fetches the current page, unless a load is already in flight.
     */
    private void requestStations() {
        if (isLoading) {
            return;
        }
        clearPending();
        isLoading = true;
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qingtingfm_Loading____"));
        // Fallback that dismisses the dialog after 15 seconds in case no callback arrives.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);
        setEmptyVisible(rootView, false);

        // Skips the network when the reported offset equals the count already received, e.g.
        // offset 50 after one full page of 50 gives 50 == 50. The first request is never skipped
        // because both start at zero.
        if (requestedOffset == loadedCount && requestedOffset != 0) {
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            // Drops the 15-second fallback and any other pending posts before ending the load
            // locally.
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    isLoading = false;
                    finishLoading();

                }
            });
            return;
        }
        // Requests page pageIndex of size pageSize for the album id from the device whose IP
        // ActionManager holds; results arrive in loadCallback.
        AlbumActions.loadAlbumStations(ActionManager.getInstance().getDeviceInfo().ip, ((QingTingAlbum) album).id, pageIndex, pageSize, loadCallback);
    }

    /**
     * Bookkeeping runs right away in the callback; list and view changes are posted through
     * handler.
     */
    AlbumActions.AlbumStationsCallback loadCallback = new AlbumActions.AlbumStationsCallback() {

        @Override
        public void onSuccess(final int offset, final List<StationItem> stationList) {
            isLoading = false;
            finishLoading();
            requestedOffset = offset;
            // Counts received items across pages; a null list adds nothing.
            loadedCount += stationList == null ? 0 : stationList.size();
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (getStationAdapter() == null) {
                return;
            }

            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty page clears hasMoreData, so the next load-more asks for the same
                    // pageIndex again rather than advancing. Empty-state UI appears only if
                    // nothing was ever loaded.
                    if (stationList == null || stationList.size() <= 0) {
                        if (stations == null || stations.size() <= 0) {
                            showEmptyView(true);
                            presetButton.setEnabled(false);
                            playButton.setEnabled(false);
                        }
                        hasMoreData = false;
                    } else {
                        hasMoreData = true;
                        int size = stationList.size();
                        for (int i = 0; i < size; i++) {
                            StationItem item = stationList.get(i);
                            // Every station takes the album's image, and the album name as
                            // creator, album and artist; isCurrentAlbumPlaying depends on these
                            // fields matching the device's track.
                            item.imageUrl = album.imageUrl;
                            item.creator = ((QingTingAlbum) album).name;
                            item.album = ((QingTingAlbum) album).name;
                            item.artist = ((QingTingAlbum) album).name;
                        }
                        if (stations == null) {
                            // The first page's list becomes the fragment's own list and later
                            // pages are appended to it.
                            stations = stationList;
                        } else {
                            stations.addAll(stationList);
                        }
                        // The pending head request is consumed once. The head item is placed at
                        // index 0 when not found, then playback starts from index 0.
                        if (pendingHeadInsert) {
                            pendingHeadInsert = false;
                            if (isHeadItemMissing(stations)) {
                                stations.add(0, headItem);
                            }
                            playFromPosition(0);
                        }
                        updateStations(stations);
                    }
                }
            });
        }

        @Override
        public void onError(Throwable th) {
            isLoading = false;
            hasMoreData = false;
            finishLoading();
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            String strDesc = SkinStrings.getString("qingtingfm_Fail");
            WAApplication.instance.showToast(getActivity(), true, strDesc);
            if (stations == null || stations.size() <= 0) {
                showEmptyView(true);
                presetButton.setEnabled(false);
                playButton.setEnabled(false);
            }
            updateStations(stations);
        }
    };

    public void setAlbum(AlbumBase album) {
        this.album = album;
    }

    /**
     * Album name is stamped onto headItem only if setAlbum ran first; in that case headItem must
     * be non-null.
     */
    public void setPendingHeadItem(boolean pendingHeadInsert, StationItem headItem) {
        this.pendingHeadInsert = pendingHeadInsert;
        this.headItem = headItem;
        if (album != null) {
            this.headItem.creator = ((QingTingAlbum) album).name;
            this.headItem.album = ((QingTingAlbum) album).name;
            this.headItem.artist = ((QingTingAlbum) album).name;
        }
    }

    /**
     * Matches on title, album and artist together, skips null entries and scans the whole list;
     * true only when no entry matches.
     */
    private boolean isHeadItemMissing(List<StationItem> list) {
        int size = list.size();
        boolean missing = true;
        for (int i = 0; i < size; i++) {
            StationItem item = list.get(i);
            if (item != null) {
                if (item.title.equals(headItem.title) && item.album.equals(headItem.album) && item.artist.equals(headItem.artist)) {
                    missing = false;
                }
            }
        }
        if (missing) {
            return true;
        }
        return false;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        // initPageView must run before the header is handled, because it supplies listView.
        initPageView(rootView);
        // On a reused root view the earlier header is removed so the list never shows two.
        if (headerView != null) {
            listView.removeHeaderView(headerView);
        }
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);

        // Header is as wide as the menu drawer and two fifths as tall, e.g. width 1080 gives
        // height 432.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5);
        headerView.setLayoutParams(params);
        headBgView = (ImageView) headerView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) headerView.findViewById(R.id.vplay);
        presetButton = (ImageView) headerView.findViewById(R.id.vpreset);

        initViews(rootView);
        // Header is added before onActivityCreated sets the adapter, so the list wraps the adapter
        // in HeaderViewListAdapter.
        listView.addHeaderView(headerView);
        titleView.setText(((QingTingAlbum) album).name.toUpperCase());
        setEmptyText(rootView, SkinStrings.getString("content_No_Playlist"));
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The more button opens the search main screen on top of this one in the vfrag
                // container.
                FragQingTingSearchMain main = new FragQingTingSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, main, true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        presetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addAlbumPreset();
            }
        });
        // This listener only completes both gestures at once; another listener is set on the same
        // layout right after.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                pullToRefreshLayout.loadmoreCompleted();
            }
        });

        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                clearPending();
                pullToRefreshLayout.refreshCompleted();
            }

            // Load-more moves to the next page only after a page that returned data; otherwise the
            // same page is requested again, or requestStations ends locally when the offset check
            // matches.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                if (hasMoreData) {
                    pageIndex++;
                }
                requestStations();

            }
        });
    }

    /**
     * Builds a preset from the stations currently in the adapter. Each item is cast to
     * StationInfo, and null items or failed conversions are left out.
     */
    private void addAlbumPreset() {
        StationAdapter adapter = getStationAdapter();
        if (adapter == null) {
            return;
        }
        int size = adapter.getItems() == null ? 0 : adapter.getItems().size();
        List<AlbumInfo> albumlist = new ArrayList<AlbumInfo>();
        for (int i = 0; i < size; i++) {
            StationItem radio = adapter.getItems().get(i);
            if (radio != null) {
                AlbumInfo albumInfo = StationInfo.toAlbumInfo((StationInfo) radio);
                if (albumInfo != null) {
                    albumlist.add(albumInfo);
                }
            }
        }
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;

        item.search_id = 0;
        item.searchUrl = "";
        item.title = album.title;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = album.imageUrl;
        item.albumlist = albumlist;
        // Queue name is the album title plus a fixed suffix, e.g. title "News" gives
        // "News_#~qingting".
        item.queueName = album.title + "_#~" + "qingting";
        item.sourceType = "Qingtingfm";
        item.isRadio = false;
        showPresetDialog(item);
    }

    /**
     * When this album is playing, cycles the device state locally: STOPPED and PAUSED_PLAYBACK go
     * to play, and PLAYING goes to pause. Any other status is stored back unchanged. When the
     * album is not playing, playback starts from the first station.
     */
    private void togglePlayback() {
        DeviceItem curDev = WAApplication.instance.currentDevice;
        if (curDev == null) {
            return;
        }
        DeviceInfoExt devInfoExt = curDev.devInfoExt;
        if (isCurrentAlbumPlaying()) {
            String status = devInfoExt.getDlnaPlayStatus();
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
            // Status is written locally so the icon reflects the change before the device reports
            // back.
            devInfoExt.setDlnaPlayStatusByLocal(status);
            updatePlayIcon(status);
        } else {
            playFromPosition(0);
        }
    }

    /**
     * PLAYING shows the play drawable, STOPPED and PAUSED_PLAYBACK show the pause drawable, and
     * any other string leaves the icon as it is.
     */
    private void updatePlayIcon(String status) {
        if (status.equals("STOPPED")) {
            playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
        } else if (status.equals("PLAYING")) {
            playButton.setImageResource(R.drawable.select_icon_mymusic_play);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    public void setupViewState() {
        // A build-wide config flag hides the preset button.
        if (AppConfig.hidePresetButton) {
            presetButton.setVisibility(View.GONE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }
        refreshEmpty();
    }

    private StationAdapter createAdapter() {
        StationAdapter adapter = new StationAdapter(getActivity());
        adapter.setImageUrl(album.imageUrl);
        adapter.setTitle(album.title);
        // Adapter page changes and item taps are forwarded to this fragment; taps pass only the
        // position and use the fragment's own stations list.
        adapter.setOnPageChangeListener(new StationAdapter.OnPageChangeListener() {
            @Override
            public void onPageChanged(int currentPageIndex, List<StationItem> currentItems) {
                FragQingTingSearchStationsAlbumDetails.this.onPageChanged(currentPageIndex, currentItems);
            }
        });
        adapter.setOnItemPlayListener(new StationAdapter.OnItemPlayListener() {
            @Override
            public void playFromPosition(int position, List<StationItem> items) {
                FragQingTingSearchStationsAlbumDetails.this.playFromPosition(position);
            }
        });
        return adapter;
    }

    /**
     * Converts every non-null station into an AlbumInfo carrying the album image and name.
     * Stations whose conversion returns null are skipped. Nothing happens without an adapter or
     * with no stations.
     */
    private void playFromPosition(int position) {
        if (getStationAdapter() == null) {
            return;
        }
        int totalAmount = stations == null ? 0 : stations.size();

        if (totalAmount == 0) {
            return;
        }

        List<AlbumInfo> dataSrc = new ArrayList<AlbumInfo>();

        for (int i = 0; i < totalAmount; i++) {
            StationItem radio = stations.get(i);
            if (radio != null) {
                radio.imageUrl = album.imageUrl;
                AlbumInfo albumInfo = StationInfo.toAlbumInfo((StationInfo) radio);
                if (albumInfo != null) {
                    albumInfo.album = ((QingTingAlbum) album).name;
                    albumInfo.creator = ((QingTingAlbum) album).name;
                    albumInfo.artist = ((QingTingAlbum) album).name;
                    dataSrc.add(albumInfo);
                }
            }
        }

        SourceItemBase source = new SourceItemBase();
        source.Name = album.title;
        source.Source = "Qingtingfm";
        source.SearchUrl = "";
        source.isRadio = false;

        // In alarm mode the list goes to the alarm picker instead of being played.
        if (alarmMode) {
            openAlarmSelection(source, dataSrc, position);
        } else {
            PlaybackService.playList(source, dataSrc, position, new Object[0]);
            onPlayStarted();
        }
    }

    /**
     * Rotates the list so the chosen station comes first; the alarm item's title is read from the
     * unrotated list at the same position. getActivity must be an AlarmMusicSelectActivity here,
     * or the cast throws.
     */
    private void openAlarmSelection(SourceItemBase source, List<AlbumInfo> originDataSrc, int position) {
        List<AlbumInfo> dataSrc = rotateList(position, originDataSrc);
        MusicSourceContent content = new MusicSourceContent(source, dataSrc);
        AlarmMusicItem item = new AlarmMusicItem("", content);
        item.setTitle(originDataSrc.get(position).title);
        ((AlarmMusicSelectActivity) getActivity()).selectAlbum(item);
    }

    /**
     * Returns a new list starting at startPosition and wrapping around, e.g. start 2 on [A,B,C,D]
     * gives [C,D,A,B]. Returns null for a null list or a start at or past the size; a negative
     * start makes subList throw.
     */
    public static List<AlbumInfo> rotateList(int startPosition, List<AlbumInfo> list) {
        if (list == null || startPosition >= list.size()) {
            return null;
        }
        List<AlbumInfo> tmp = new ArrayList<AlbumInfo>();
        tmp.addAll(list.subList(startPosition, list.size()));
        tmp.addAll(list.subList(0, startPosition));
        return tmp;
    }

    /**
     * Returns the StationAdapter set on the list, taking it out of the HeaderViewListAdapter
     * wrapper the header causes. Returns null before the list exists.
     */
    public StationAdapter getStationAdapter() {
        if (listView == null) {
            return null;
        }
        return ((listView.getAdapter() instanceof HeaderViewListAdapter)) ? (StationAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : (StationAdapter) listView.getAdapter();
    }

    /**
     * Posts the swap so it runs on the handler's thread. The adapter receives the given list
     * object, and refreshPlayState runs after each change.
     */
    public void updateStations(final List<StationItem> stations) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                StationAdapter adapter = getStationAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.setItems(stations);
                adapter.notifyDataSetChanged();
                refreshPlayState();
            }
        });
    }

    /**
     * True when any adapter item has the same title, album and artist as the device's current
     * albumInfo. Returns false without a device or an adapter.
     */
    private boolean isCurrentAlbumPlaying() {
        DeviceItem curDev = WAApplication.instance.currentDevice;
        if (curDev == null) {
            return false;
        }
        DeviceInfoExt devInfoExt = curDev.devInfoExt;
        StationAdapter adapter = getStationAdapter();
        if (adapter == null) {
            return false;
        }
        List<StationItem> list = adapter.getItems();
        boolean contains = false;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                StationItem item = list.get(i);
                if (devInfoExt.albumInfo.title.equals(item.title) && devInfoExt.albumInfo.album.equals(item.album) && devInfoExt.albumInfo.artist.equals(item.artist)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Updates the header icon from the device status when this album is playing, or shows the
     * stopped icon otherwise. The icon is left alone for an empty list, and the method returns
     * without notifying when there is no current device.
     */
    public void refreshPlayState() {
        StationAdapter adapter = getStationAdapter();
        if (adapter == null) {
            return;
        }
        List<StationItem> list = adapter.getItems();
        if (list != null && list.size() > 0) {
            DeviceItem curDev = WAApplication.instance.currentDevice;
            if (curDev == null) {
                return;
            }
            DeviceInfoExt devInfoExt = curDev.devInfoExt;
            if (isCurrentAlbumPlaying()) {
                String status = devInfoExt.getDlnaPlayStatus();
                updatePlayIcon(status);
            } else {
                updatePlayIcon("STOPPED");
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshEmpty() {
    }

    private void clearPending() {
    }

    public void onPageChanged(int currentPageIndex, List<StationItem> currentItems) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MessageMenuObject) {
            final MessageMenuObject msgObj = (MessageMenuObject) data;
            if (msgObj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayState();
                    }
                });
            }
        }
    }

}
