/*
 * Shows one named song folder as a list under a header banner with play/pause and save-as-preset
 * buttons. onCreateView runs initView, bindListeners and initLayout in that order, and initView
 * ends in refreshList, which builds a fresh AlbumInfoAdapter from
 * actionHelper.getAlbumsByFolder(queueName). Each onResume reloads the rows, either from the
 * device's USB disk browse or from actionHelper, and pushes them through updateAlbums on the
 * shared handler. The header play button checks whether the device's current playUri belongs to
 * the folder, then either toggles that playback or starts the folder from its first song.
 * queueName and detailTitle must be set before the views are built and survive recreation through
 * the saved-state bundle, while onPause drops all pending handler work and empties the adapter.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.AlbumStore;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class FragTabMusicFolderList extends FragTabLocBase {
    /* 收藏界面中定义的通用组件 */
    private ListView listView;
    private TextView titleView = null;
    private Button backButton;
    private Button moreButton;
    /**
     * Upper-cased into the title bar, and reused as the preset title and inside the preset queue
     * name, so it must not be null when initView runs.
     */
    private String detailTitle = "";
    private Resources resources = null;
    /**
     * Kept so a repeated initView can remove the previous header before adding a new one.
     */
    private View listHeaderView = null;
    private ImageView headBgView = null;
    private ImageView playButton = null;
    private ImageView presetButton = null;

    /**
     * Chooses the load path in loadQueue and is the folder key for every actionHelper lookup;
     * loadQueue calls equals on it, so it must be set first.
     */
    private String queueName;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. The
     * loading-dialog timeout, browse callbacks, updateAlbums and refreshList posts all share it.
     */
    private Handler handler = new Handler();
    View headerView;
    RelativeLayout emptyLayout;
    ImageView emptyImageView;
    TextView emptyTextView;
    Drawable emptyDrawable;
    TextView emptyTipView;

    public void setQueueName(String name) {
        this.queueName = name;
    }

    public void setDetailTitle(String title) {
        this.detailTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same keys that onSaveInstanceState writes, so a recreated fragment gets its
        // folder and title back before onCreateView.
        if (savedInstanceState != null) {
            queueName = savedInstanceState.getString("QueueName");
            detailTitle = savedInstanceState.getString("detailTitle");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is inflated once and reused when the view is rebuilt, so it keeps earlier state
        // across back-stack returns.
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.frag_music_folder_playing_details, null);
        } else {
            // A reused view must be detached from its old parent, or adding it to the new
            // container throws because a view can have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // initView must run first because it assigns backButton, presetButton and playButton,
        // which bindListeners and initLayout use.
        initView();

        bindListeners();

        initLayout();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume because onPause empties the adapter's rows.
        loadQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending dialog timeout and any queued updateAlbums or refreshList post, so
        // none of them runs while paused.
        handler.removeCallbacksAndMessages(null);
        AlbumInfoAdapter adapter = null;
        // addHeaderView makes ListView wrap its adapter in a HeaderViewListAdapter, so the
        // AlbumInfoAdapter has to be unwrapped before use; the same unwrapping appears wherever
        // the adapter is read.
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            adapter = (AlbumInfoAdapter) headerAdapter.getWrappedAdapter();

        } else {
            adapter = (AlbumInfoAdapter) listView.getAdapter();
        }

        if (listView != null && adapter != null) {
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void loadUsbDiskQueue() {
        // Shows a blocking wait dialog, and the 5000 ms post below closes it if neither browse
        // callback arrives first.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Please_wait"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 5000);
        // With no current service, the dialog stays up until the 5000 ms timeout closes it.
        if (WAApplication.instance.getCurrentService() == null) {
            return;
        }

        WAApplication.instance.getCurrentService()
                .browseUsbDiskQueue(new DlnaServiceProvider.CurrentQueueListener() {
                    @Override
                    public void onSuccess(SourceCurrentQueueItem result) {
                        // Cancels the timeout, but removeCallbacksAndMessages(null) also drops
                        // every other pending post on the shared handler.
                        handler.removeCallbacksAndMessages(null);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                        // A null tracksList leaves the list as it was, with the dialog already
                        // closed.
                        if (result.tracksList != null) {
                            updateAlbums("USBDiskQueue", result.tracksList);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        handler.removeCallbacksAndMessages(null);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                });
    }

    private void loadEmptyQueue() {

    }

    private void loadFavouriteQueue() {
        // Reads the folder synchronously from actionHelper, and updateAlbums still posts the
        // update to the handler.
        List<AlbumInfo> temp = actionHelper.getAlbumsByFolder(queueName);
        updateAlbums("MyFavouriteQueue", temp);
    }

    private void loadQueue() {
        // Without a current service nothing loads, not even the local folder.
        if (WAApplication.instance.getCurrentService() == null) {
            return;
        }

        // Three sources: the LocalSourceNames.LOCAL_MUSIC queue, the USB disk queue fetched from the device, and
        // otherwise the queue named by queueName in actionHelper.
        if (queueName.equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
            loadEmptyQueue();
        } else if (queueName.equals("USBDiskQueue")) {
            loadUsbDiskQueue();
        } else {
            loadFavouriteQueue();
        }
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();

        AlbumInfoAdapter adapter = null;
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            adapter = (AlbumInfoAdapter) headerAdapter.getWrappedAdapter();
        } else {
            adapter = (AlbumInfoAdapter) listView.getAdapter();
        }

        MenuSlideManager.getInstance().notifyLocMusicBars();

        refreshEmptyState();
        adapter.notifyDataSetChanged();
    }

    public void updateAlbums(final String sourceType, final List<AlbumInfo> albums) {
        // The work is posted so that it runs on the handler's thread after any earlier posts. A
        // null albums list changes nothing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (albums != null) {
                    List<AlbumInfo> newList = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < albums.size(); i++) {
                        AlbumInfo info = albums.get(i);
                        // USB rows are tagged with the USBDiskQueue source type, so getSourceType
                        // later reports them as that source rather than as local music.
                        if (sourceType.equals("USBDiskQueue")) {
                            info.sourceType = sourceType;
                        }
                        newList.add(info);
                        System.out.println();
                    }

                    AlbumInfoAdapter adapter = null;
                    if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                        HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                        adapter = (AlbumInfoAdapter) headerAdapter.getWrappedAdapter();

                    } else {
                        adapter = (AlbumInfoAdapter) listView.getAdapter();
                    }

                    // Replaces the rows createAdapter loaded from actionHelper with a new list
                    // holding the same AlbumInfo objects.
                    adapter.setData(newList);
                    if (!sourceType.equals("USBDiskQueue")) {
                        adapter.notifyDataSetChanged();
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void initView() {
        // Taken from the application object, and used in updateHeaderLayout to read the
        // transparent color.
        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button stays in the layout but is never shown on this page.
        moreButton.setVisibility(View.INVISIBLE);

        //extra views for empty queue
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyImageView = (ImageView) rootView.findViewById(R.id.img_empty);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyTipView = (TextView) rootView.findViewById(R.id.emtpy_textview_tip2);

        // Kept untinted here; updateHeaderLayout tints it with the theme color before showing it.
        emptyDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "sourcemanage_myplaylists_001_an");
        emptyTextView.setText(SkinStrings.getString("mymusic_You_haven_t_added_any_songs_yet"));
        emptyTextView.setTextColor(ThemeColors.colorOverlay);
        // The HTML tip is set only when non-empty, with images resolved by the ColorUtils image
        // getter.
        String shark = ColorUtils.getEmptyTipHtml();
        if (!StringUtils.isEmpty(shark)) {
            emptyTipView.setText(Html.fromHtml(shark, ColorUtils.getImageGetter(getActivity()), null));
        }

        // toUpperCase uses the default locale, so the displayed title can differ by device
        // language.
        titleView.setText(detailTitle.toUpperCase());
        initPageView(rootView);

        // Without this removal, each rebuild of the views would stack another header above the
        // list.
        if (listHeaderView != null) {
            listView.removeHeaderView(listHeaderView);
        }
        listHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, null);
        // The header is as wide as the menu drawer and two fifths as tall, using integer math: a
        // width of 1080 gives 1080 * 2 / 5 = 432 pixels.
        AbsListView.LayoutParams params =
                new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth,
                        WAApplication.instance.menuDrawerWidth * 2 / 5);
        listHeaderView.setLayoutParams(params);

        headBgView = (ImageView) listHeaderView.findViewById(R.id.vhead_favorite_bg);
        playButton = (ImageView) listHeaderView.findViewById(R.id.vplay);
        presetButton = (ImageView) listHeaderView.findViewById(R.id.vpreset);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        presetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAsPreset();
            }
        });

        // The header is added before refreshList sets the adapter, so the list wraps the adapter
        // in a HeaderViewListAdapter.
        listView.addHeaderView(listHeaderView);
        this.refreshList();
    }


    public AlbumInfoAdapter createAdapter() {
        // TYPE_THIRD sets the row layout AlbumInfoAdapter uses for this page.
        AlbumInfoAdapter adapter = new AlbumInfoAdapter(getActivity());
        adapter.setDisplayType(AlbumInfoAdapter.ViewDisplayType.TYPE_THIRD);

        // The initial rows always come from actionHelper, even for the USB queue, until
        // updateAlbums replaces them.
        List<AlbumInfo> userList = actionHelper.getAlbumsByFolder(queueName);
        adapter.setData(userList);

        adapter.setOnMoreClickListener(new AlbumInfoAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position, List<AlbumInfo> wholeList) {
                showTrackList(wholeList, position);
                // Options 3, 4 and 5 are enabled for every row, and the add option depends on
                // refreshAddVisibility.
                setOptionsVisible(true, 3, 4);
                refreshAddVisibility();
                setOptionsVisible(true, 5);

                // Option seven is shown only when the row has a non-blank album name; a null or
                // all-space album hides it.
                if (wholeList.get(position).album != null && wholeList.get(position).album.trim().length() != 0) {
                    setOptionSevenVisible(true);
                } else {
                    setOptionSevenVisible(false);
                }
                showOptionsDialog(listView);
            }
        });

        adapter.setOnItemClickListener(new AlbumInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> wholeList) {

                AlbumInfoAdapter adapter2 = null;
                if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                    HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                    adapter2 = (AlbumInfoAdapter) headerAdapter.getWrappedAdapter();

                } else {
                    adapter2 = (AlbumInfoAdapter) listView.getAdapter();
                }
                // Plays whatever the adapter currently holds, including USB rows set by
                // updateAlbums, with local URIs rewritten by AlbumStore.
                List<AlbumInfo> playInfos = AlbumStore.rewriteLocalUris(adapter2.getData());

                // The queue is named and sourced by queueName itself, while togglePlay names it
                // MyFavouriteQueue.
                SourceItemBase base = new SourceItemBase();
                base.Name = queueName;
                base.Source = queueName;
                base.SearchUrl = "";
                base.isRadio = false;

                // Starts at the clicked index within the rewritten list, then switches to the play
                // view.
                PlaybackService.playQueue(base, playInfos, position);
                showPlayView();
            }
        });

        return adapter;
    }

    private void updatePlayButton(String status) {
        if (listHeaderView != null) {
            // STOPPED and PAUSED_PLAYBACK both show the select_icon_mymusic_pause image and
            // PLAYING shows select_icon_mymusic_play; any other status leaves the image unchanged.
            if (status.equals("STOPPED")) {
                playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
            } else if (status.equals("PLAYING")) {
                playButton.setImageResource(R.drawable.select_icon_mymusic_play);
            } else if (status.equals("PAUSED_PLAYBACK")) {
                playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
            }
        }
    }


    private void refreshEmptyState() {
        // Reads the folder from actionHelper, not from the adapter, so the empty view follows
        // actionHelper's count.
        List<AlbumInfo> songs = actionHelper.getAlbumsByFolder(queueName);
        if (songs.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        if (songs.size() > 0) {
            // With no current device, the list visibility, play icon and banner are left as they
            // were.
            DeviceItem item = WAApplication.instance.currentDevice;
            if (item == null) {
                return;
            }

            DeviceInfoExt ext = item.devInfoExt;
            listView.setVisibility(View.VISIBLE);

            // Shows the device's real status only when its current track belongs to this folder;
            // otherwise the icon shows STOPPED.
            if (isCurrentlyPlaying()) {
                updatePlayButton(ext.getDlnaPlayStatus());
            } else {
                updatePlayButton("STOPPED");
            }

            // Reached only when the folder has at least one song, so the get(0) in
            // loadHeaderBitmap has a row to read.
            loadHeaderBitmap();

        } else {
            // The list is hidden only after the header exists, so only the empty layout shows for
            // an empty folder.
            if (listHeaderView != null) {
                listView.setVisibility(View.GONE);
            }
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    public void refreshPlayState() {
        // Uses the same playUri membership test as isCurrentlyPlaying to choose between the device
        // status and STOPPED.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }

        DeviceInfoExt ext = deviceItem.devInfoExt;
        boolean shouldChange = false;
        // Fetches the folder from actionHelper once for the size and again for each compared row.
        for (int i = 0; i < actionHelper.getAlbumsByFolder(queueName).size(); i++) {
            if (ext.albumInfo.playUri.equals(actionHelper.getAlbumsByFolder(queueName).get(i).playUri)) {
                shouldChange = true;
                break;
            }
        }

        if (shouldChange) {
            updatePlayButton(ext.getDlnaPlayStatus());
        } else {
            updatePlayButton("STOPPED");
        }

    }

    /**
     * Each call builds a fresh adapter from actionHelper, replacing whatever data the previous
     * adapter held.
     */
    public void refreshList() {
        // Returns early when the views are not built yet, for example when update triggers a
        // refresh before onCreateView.
        if (listView == null) {
            return;
        }
        // The empty state is set before the adapter is replaced, and both read the same
        // actionHelper folder.
        refreshEmptyState();

        // A new adapter with its listeners replaces the old one, and any rows set by updateAlbums
        // are dropped.
        AlbumInfoAdapter adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    private void loadHeaderBitmap() {
        // Asks Glide for a bitmap as wide as the menu drawer and as tall as the width_150
        // dimension.
        ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
                (int) WAApplication.appResources.getDimension(R.dimen.width_150));
        // Starts from the shared default config, then keeps the memory cache, caches the source
        // image on disk and uses global_banner as both placeholder and error image.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_banner)
                .setErrorResId(R.drawable.global_banner)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(size).build();

        // Only the first song's album art becomes the header background.
        GlideMgtUtil.loadBitmap(getContext(),
                actionHelper.getAlbumsByFolder(queueName).get(0).albumArtURI, config, new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        BackgroundImageLoader.setBitmap(headBgView, bitmap);
                    }

                    @Override
                    public void onError() {
                        // On failure the background falls back to the global_banner resource.
                        BackgroundImageLoader.loadResource(headBgView, getActivity(),
                                R.drawable.global_banner);
                    }
                });
    }

    private void saveAsPreset() {
        // Reads the adapter's current rows through getPlayableAlbums, so blank-URI rows are
        // already excluded; an empty result shows a toast and saves nothing.
        List<AlbumInfo> localPlayableAlbums = getPlayableAlbums();
        // 如果为空，则不让保存。
        if (localPlayableAlbums == null || localPlayableAlbums.isEmpty()) {
            Toast.makeText(getActivity(), SkinStrings.getString("idea_home_toast_001"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        List<AlbumInfo> newAlbums = new ArrayList<AlbumInfo>();
        boolean havePathProblem = false;
        for (AlbumInfo info : localPlayableAlbums) {
            // 判断是否有路径
            if (info.playUri.trim().length() > 0) {

                if (!info.getSourceType().equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                    newAlbums.add(info);
                } else {
                    // LocalSourceNames.LOCAL_MUSIC items are accepted only with supportLocalSource. Otherwise one such
                    // item stops the save for the whole list.
                    if (AppConfig.supportLocalSource) {
                        newAlbums.add(info);
                    } else {
                        havePathProblem = true;
                        break;
                    }
                }
            }
        }

        if (havePathProblem) {
            Toast.makeText(getActivity(), SkinStrings.getString("idea_home_toast_001"), Toast.LENGTH_LONG).show();
            return;
        }

        // The preset stores its own call to getPlayableAlbums, not newAlbums.
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
        // No search and no image are attached: the id, pages and URLs are zero or empty.
        item.search_id = 0l;
        item.searchUrl = "";
        item.title = detailTitle;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = "";
        item.albumlist = getPlayableAlbums();
        // queueName is the sourceType string followed by an underscore and detailTitle, so two
        // folders with the same title produce the same preset queue name.
        item.queueName = "WiimuCustomList_" + detailTitle;
        item.sourceType = "WiimuCustomList";
        item.isRadio = false;
        // PubPresetFuc takes over from here, using the activity and rootView set above.
        new PubPresetFuc().addPreset(item);
    }

    private void togglePlay() {
        DeviceItem item = WAApplication.instance.currentDevice;
        if (item == null) {
            return;
        }

        DeviceInfoExt ext = item.devInfoExt;
        // Toggles only when the device is already playing a track from this folder; otherwise the
        // whole folder is queued.
        if (isCurrentlyPlaying()) {
            String status = ext.getDlnaPlayStatus();
            String toSet = status;
            // STOPPED and PAUSED_PLAYBACK send play and PLAYING sends pause. Any other status
            // sends nothing and keeps the same value.
            if (status.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                toSet = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                toSet = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                toSet = "PLAYING";
            }
            // The new status is written locally so the icon changes at once, before the device
            // reports back.
            ext.setDlnaPlayStatusByLocal(toSet);
            updatePlayButton(toSet);
        } else {
            // Queues the actionHelper folder, not the adapter rows, starting at index 0.
            List<AlbumInfo> playInfos = AlbumStore.rewriteLocalUris(actionHelper.getAlbumsByFolder(queueName));

            SourceItemBase base = new SourceItemBase();
            // Uses the MyFavouriteQueue name and source for every folder, unlike the row click,
            // which uses queueName.
            base.Name = "MyFavouriteQueue";
            base.Source = "MyFavouriteQueue";
            base.SearchUrl = "";
            base.isRadio = false;

            PlaybackService.playQueue(base, playInfos, 0);

            showPlayView();
        }
    }

    private boolean isCurrentlyPlaying() {
        DeviceItem item = WAApplication.instance.currentDevice;
        if (item == null) {
            return false;
        }

        DeviceInfoExt ext = item.devInfoExt;
        // Returns true when the device's current playUri exactly equals the playUri of any row in
        // the folder. A null device or an empty folder gives false.
        boolean shouldChange = false;
        List<AlbumInfo> get = actionHelper.getAlbumsByFolder(queueName);
        // Stops at the first match, so duplicate URIs in the folder do not matter.
        for (int i = 0; i < get.size(); i++) {
            if (ext.albumInfo.playUri.equals(get.get(i).playUri)) {
                shouldChange = true;
                break;
            }
        }

        return shouldChange;
    }

    /**
     * Keeps rows with a non-blank playUri. LocalSourceNames.LOCAL_MUSIC rows are kept only when supportLocalSource is on.
     */
    private List<AlbumInfo> getPlayableAlbums() {
        AlbumInfoAdapter adapter = null;
        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            adapter = (AlbumInfoAdapter) headerAdapter.getWrappedAdapter();
        } else {
            adapter = (AlbumInfoAdapter) listView.getAdapter();
        }
        // Filters the adapter's rows, so it reflects updateAlbums data as well as actionHelper
        // data.
        List<AlbumInfo> wholeList = adapter.getData();
        List<AlbumInfo> newList = new ArrayList<AlbumInfo>();

        for (int i = 0; i < wholeList.size(); i++) {
            // A playUri of only spaces counts as blank and drops the row.
            if (wholeList.get(i).playUri.trim().length() > 0) {

                if (!wholeList.get(i).getSourceType().equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                    newList.add(wholeList.get(i));
                } else {
                    if (AppConfig.supportLocalSource) {
                        newList.add(wholeList.get(i));
                    }
                }
            }
        }

        return newList;
    }

    @Override
    public void bindListeners() {
        // Long clicks are turned off on the list rows.
        listView.setLongClickable(false);

        View.OnClickListener onclick = new View.OnClickListener() {
            public void onClick(View v) {
                // Back returns to the previous fragment on the switcher's back stack.
                FragmentSwitcher.popBackStack(getActivity());
            }
        };

        backButton.setOnClickListener(onclick);
    }

    @Override
    public void initLayout() {
        ViewUtils.applyTheme((ViewGroup) rootView);

        // INVISIBLE keeps the preset button's space in the layout when the play button is
        // centered, and GONE removes it from the layout otherwise.
        if (AppConfig.centerPlayButton) {
            presetButton.setVisibility(View.INVISIBLE);
        } else {
            presetButton.setVisibility(View.GONE);
        }
        // supportLocalSource overrides both cases above and makes the preset button visible.
        if (AppConfig.supportLocalSource) {
            presetButton.setVisibility(View.VISIBLE);
        }

        updateHeaderLayout();
    }

    private void updateHeaderLayout() {
        // The tinted copy is set only when tintDrawable returns one; otherwise the image view
        // keeps its layout image.
        if (emptyDrawable != null) {
            int overlay = ThemeColors.colorSecondary;
            Drawable emptyDrawableCpy = SkinStrings.tintDrawable(WAApplication.instance, emptyDrawable, overlay);
            if (emptyDrawableCpy != null) {
                emptyImageView.setImageDrawable(emptyDrawableCpy);
            }
        }

        // Looks the empty layout up again in this local variable, which hides the field of the
        // same name and finds the same view.
        View emptyLayout = rootView.findViewById(R.id.emtpy_layout);
        emptyLayout.setBackgroundColor(resources.getColor(R.color.transparent));

        // Centering adds CENTER_IN_PARENT to the play button's rules.
        if (AppConfig.centerPlayButton) {
            if (playButton != null) {
                RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) playButton
                        .getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                // Passing 0 as the anchor removes the bottom and left-of rules, so only the
                // centering rule positions the button.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.LEFT_OF, 0);
                playButton.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onSkinChanged() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("QueueName", queueName);
        outState.putString("detailTitle", detailTitle);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject m = (MessageMenuObject) data;
            Object type = m.getType();
            // A fragment-hide message rebuilds the list from actionHelper, and the rebuild is
            // posted to the handler so it runs on the handler's thread.
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;

                // Unlike onResume, this posted refresh does not reload the USB queue; it only
                // rebuilds from actionHelper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }
}
