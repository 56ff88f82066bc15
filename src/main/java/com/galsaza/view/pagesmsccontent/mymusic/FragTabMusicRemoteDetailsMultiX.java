/*
 * Browses one DLNA media server's ContentDirectory and lists its entries, 200 per browse request,
 * for navigation, playback, alarm selection and presets. onActivityCreated shows a loading dialog
 * and sends message 1 to a main-looper handler, which calls loadContent for the current parentItem
 * and pageIndex. The asynchronous browse callback drops image and video containers, appends the
 * rest to the shared items list and sends message 2, which rebuilds the adapter from items and
 * refreshes the preset button. Tapping a container pushes a new instance of this fragment for that
 * container on the same device. Tapping a track plays the listed tracks from that position, or
 * inside the alarm picker hands them to it. Each pull-up load-more increments pageIndex and sends
 * message 1 again.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.DeviceServerDetailsMultiXAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ContentItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.container.Container;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.utils.DIDLContentScanner;

/**
 * 显示某个 DLNA Server 下的内容
 */
public class FragTabMusicRemoteDetailsMultiX extends FragTabLocBase {
    //标题
    String title = "";
    private ImageView selectLine = null;
    TextView titleView = null;
    private boolean created = false;
    DeviceServerDetailsMultiXAdapter adapter;
    /**
     * Runs on the main looper, so browse results reach the adapter on the UI thread. Message 1
     * starts a browse with the current parentItem and pageIndex. Message 2 replaces the adapter
     * contents with the whole accumulated items list, not only the newest page.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    loadContent(parentItem, pageIndex);
                }
                break;
                case 2: {
                    // Clearing before addAll keeps each entry once, because items already holds
                    // every earlier page as well as the new one.
                    adapter.clear();
                    adapter.addAll(items);
                    adapter.notifyDataSetChanged();
                    updatePresetButton();
                }
                break;
                default:
                    break;
            }
        }
    };
    private TextView emptyLabel = null;
    // DLNA Media Server
    Device device;
    /**
     * Container to browse; when null, loadContent browses the server root built by
     * createRootContainer.
     */
    private ContentItem parentItem = null;
    /**
     * Accumulates every page received so far. appendItems adds to it from the browse callback, and
     * message 2 copies it into the adapter.
     */
    List<ContentItem> items = new ArrayList<ContentItem>();
    /**
     * Zero-based page number; the browse starts at pageIndex * 200, so page 2 requests 200 entries
     * starting at offset 400.
     */
    private int pageIndex = 0;
    View headerView;
    Button backButton;
    Button moreButton;

    /**
     * Should be set before onActivityCreated runs, since that immediately queues the first load
     * using this field.
     */
    public void setParentItem(ContentItem _parent) {
        parentItem = _parent;
    }

    public void setDevice(Device _device) {
        device = _device;
    }

    private boolean isDeviceMissing() {
        return (device == null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews fills the title bar only once this flag is set.
        created = true;

        // On recreation the title comes back from the saved state under the key detailTitle.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("detailTitle");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the title in upper case, or an empty string when StringUtils.isEmpty reports title as
     * empty.
     */
    private void updateTitle(boolean bLayout) {
        String str = "";
        if (!StringUtils.isEmpty(title)) {
            str = title;
        }
        titleView.setText(str.toUpperCase());
    }

    @Override
    public void initViews() {
        selectLine = (ImageView) contentView.findViewById(com.galsaza.AudioCast.R.id.tv_select_line);
        headerView = contentView.findViewById(com.galsaza.AudioCast.R.id.vheader);
        backButton = (Button) contentView.findViewById(com.galsaza.AudioCast.R.id.vback);
        titleView = (TextView) contentView.findViewById(com.galsaza.AudioCast.R.id.vtitle);
        emptyLabel = (TextView) contentView.findViewById(com.galsaza.AudioCast.R.id.id_emptylabel);
        moreButton = (Button) contentView.findViewById(com.galsaza.AudioCast.R.id.vmore);
        moreButton.setVisibility(View.INVISIBLE);
        ViewUtils.applySkin((ViewGroup) contentView);
        if (created) {
            updateTitle(true);
        }
        // initPageView and initRefreshLayout set up the inherited listView and pullRefreshLayout
        // used below, so they must run before the adapter is attached.
        initPageView(contentView);
        selectLine.setVisibility(View.VISIBLE);
        initRefreshLayout(contentView);

        adapter = new DeviceServerDetailsMultiXAdapter(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        emptyLabel.setText(SkinStrings.getString("mymusic_NO_Songs"));
        // Each pull-up then fires onLoadMore, which requests the next page.
        pullRefreshLayout.setCanLoadMore(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePresetButton();
    }

    /**
     * The button appears only when presets are enabled and the adapter holds at least one
     * non-container entry. A page of only folders keeps it invisible. When shown, its icon is
     * tinted with the theme's text and secondary colours.
     */
    private void updatePresetButton() {
        if (!AppConfig.supportsPreset) {
            return;
        }

        if (adapter == null) {
            return;
        }

        // 列表中有非目录条目时才显示预置按钮
        boolean hasItem = false;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            if (!adapter.getItem(i).isContainer()) {
                hasItem = true;
                break;
            }
        }
        if (hasItem) {
            moreButton.setVisibility(View.VISIBLE);
            Drawable dPreset = SkinStrings.tintDrawable(SkinStrings.mutateDrawable((WAApplication.appResources.getDrawable(com.galsaza.AudioCast.R.drawable.select_icon_msc_preset))), SkinStrings.createColorStateList(ThemeColors.colorText, ThemeColors.colorSecondary));
            if (dPreset != null) {
                moreButton.setBackground(dPreset);
            }
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is hidden again by the browse callback, on both success and failure.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("vtuner_Loading____"));
        messageHandler.sendEmptyMessage(1);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppConfig.supportsPreset) {
                    addToPreset();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-down does not reload anything; it only ends the refresh animation.
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // The next page is appended to items rather than replacing them.
                pageIndex++;
                messageHandler.sendEmptyMessage(1);
            }
        });

        adapter.setOnMoreClickListener(new DeviceServerDetailsMultiXAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position, ContentItem item) {
                // Every adapter entry, containers included, is converted, so position indexes the
                // same row in lstAlbums.
                List<AlbumInfo> lstAlbums = new ArrayList<AlbumInfo>();
                if (adapter == null) {
                    return;
                }
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    AlbumInfo ai = AlbumInfo.convertFromItem(adapter.getItem(i).getItemData());
                    lstAlbums.add(ai);
                }
                showAlbums(position, lstAlbums);
            }
        });

        adapter.setOnItemClickListener(new DeviceServerDetailsMultiXAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, ContentItem item) {
                if (adapter == null || adapter.getCount() == 0) {
                    return;
                }
                if (adapter.getCount() < position) {
                    return;
                }

                // Containers open a deeper listing; other entries start playback or alarm
                // selection.
                final ContentItem item0 = adapter.getItem(position);
                if (item0.isContainer()) {
                    // The child fragment shares this device and takes the container's title. This
                    // fragment is hidden rather than removed, so going back shows it with the
                    // pages it already loaded.
                    FragTabMusicRemoteDetailsMultiX df = new FragTabMusicRemoteDetailsMultiX();
                    df.setParentItem(item0);
                    df.setDevice(device);
                    df.setTitle(item0.getContainer().getTitle());
                    FragmentSwitcher.addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, df, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTabMusicRemoteDetailsMultiX.this);
                } else {
                    // Copies all rows, containers included, so position still points at the tapped
                    // row in this list.
                    List<ContentItem> items = new ArrayList<ContentItem>();
                    int count = adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        items.add(adapter.getItem(i));
                    }
                    if (null != device) {
                        String name = device.getDetails().getFriendlyName();
                        // Describes the server to the playback and alarm code by its friendly
                        // name, with source type UPnPServer.
                        SourceItemBase source = new SourceItemBase();
                        source.Name = name;
                        source.Source = "UPnPServer";
                        source.SearchUrl = "";
                        source.isRadio = false;
                        source.isLogin = 0;
                        source.sourceVersion = "1.0";
                        source.userID = "";
                        if (getActivity() instanceof AlarmMusicSelectActivity) {
                            sendToAlarm(items, name, source, position);
                        } else {
                            // Plays the list converted by toAlbumInfos, starting at the tapped
                            // position, then switches to the play view.
                            PlaybackService.playItems(source, toAlbumInfos(items), position);
                            showPlayView();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a preset from the non-container entries only, titled with the header text plus the
     * suffix "_#~". The queue name is the header text followed by the local formatted time. The
     * list is handed to PubPresetFuc.addPreset.
     */
    private void addToPreset() {
        if (adapter == null) {
            return;
        }
        PresetModeItem item = new PresetModeItem();
        List<AlbumInfo> lstAlbums = new ArrayList<AlbumInfo>();
        List<AlbumInfo> browseItems = new ArrayList<AlbumInfo>();
        int count = adapter.getCount();

        for (int i = 0; i < count; i++) {
            ContentItem bi = adapter.getItem(i);
            if (!bi.isContainer()) {
                AlbumInfo ai = AlbumInfo.convertFromItem(bi.getItemData());
                lstAlbums.add(ai);
            }
        }

        item.activity = getActivity();
        item.parent = contentView;
        item.search_id = 0;
        item.searchUrl = "";
        item.title = titleView.getText().toString() + "_#~";
        item.search_page = 0;
        item.page_count = 1;
        item.strImgUrl = "";
        item.albumlist = lstAlbums;
        item.queueName = titleView.getText().toString() + PresetModeItem.getLocalFormatTime();
        item.sourceType = "UPnPServer";
        item.isRadio = false;

        new PubPresetFuc().addPreset(item);
    }

    /**
     * Turns the tapped row index in the mixed list into an index among songs by subtracting the
     * containers above it. For example, with rows [folder, folder, song, song] and index 3,
     * songIndex becomes 3 - 2 = 1 and is stored as 2.
     */
    private void sendToAlarm(List<ContentItem> items, String name,
                             SourceItemBase source, int index) {
        if (null != device) {
            List<AlbumInfo> songs = new ArrayList<AlbumInfo>();
            int songIndex = index;
            for (int i = 0; i < index && i < items.size(); i++) {
                if (items.get(i).isContainer()) {
                    songIndex--;
                }
            }
            for (ContentItem item : items) {
                if (!item.isContainer()) {
                    AlbumInfo ai = AlbumInfo.convertFromItem(item.getItemData());

                    songs.add(ai);
                }
            }

            MusicSourceContent msc = new MusicSourceContent(source, songs);
            AlarmMusicItem item = new AlarmMusicItem("UPnPServer", msc);
            item.setSourceName(name);
            // The alarm index is one-based, so the first song is stored as 1.
            item.setIndex(songIndex + 1);

            ((AlarmMusicSelectActivity) getActivity()).selectAlbum(item);
        }
    }


    public void showAlbums(int position, List<AlbumInfo> items) {
        showTrackList(items, position);
        setFirstOptionVisible(false);
        refreshAddVisibility();
        setOptionSixVisible(false);
        setOptionSevenVisible(false);
        showOptionsDialog(listView);
    }

    /**
     * Needs the device, its ContentDirectory service and the app's UPnP service. It then browses
     * the chosen container asynchronously through the control point. Results arrive in
     * receivedItems or failure, not on return.
     */
    private void loadContent(final ContentItem parentItem, final int pageIndex) {
        if (isDeviceMissing()) {
            loadMoreDone();
            LogHelper.AppLogger.log("APP-UI", "Music Remote Media Server Null.");
            return;
        }

        if (device == null) {
            LogHelper.AppLogger.log("APP-UI", "Music Remote device Null.");
            return;
        }

        UDAServiceType uu = new UDAServiceType("ContentDirectory");
        Service cds = device.findService(uu);
        if (cds == null) {
            LogHelper.AppLogger.log("APP-UI", "Music Remote service Null.");
            return;
        }
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (upnpService == null) {
            loadMoreDone();
            LogHelper.AppLogger.log("APP-UI", "Music Remote upnpService Null.");
            return;
        }

        Container container = null;
        if (parentItem == null) {
            container = createRootContainer(cds);
        } else {
            container = parentItem.getContainer();
        }

        if (container == null) {
            // With no container to browse, the empty view is shown and load-more is ended.
            setEmptyVisibility(contentView, true);
            loadMoreDone();
            LogHelper.AppLogger.log("APP-UI", "Music Remote rootContainer Null.");
            return;
        }

        // 每页 200 条
        org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback callback = new org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback(cds, pageIndex * 200, 200, container) {

            @Override
            public void receivedItems(ArrayList<ContentItem> contentItems) {
                LogHelper.AppLogger.log("APP-UI", "ContentBrowseActionCallbackImpl receive callback");
                // On success the loading dialog and the load-more spinner are cleared before the
                // items are filtered and appended.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loadMoreDone();
                appendItems(contentItems);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                super.failure(invocation, operation, defaultMsg);
                LogHelper.AppLogger.log("APP-UI", "ContentBrowseActionCallbackImpl failure.");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // The page counter is stepped back on the main thread, so the next load-more asks
                // for the same page again. For example, a failure while loading page 3 sets
                // pageIndex to 2.
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragTabMusicRemoteDetailsMultiX.this.pageIndex = pageIndex - 1;
                    }
                });
                loadMoreDone();
                updateEmptyLabel();
            }
        };
        upnpService.getControlPoint().execute(callback);
    }

    /**
     * Posted to the main thread. The label is visible while items is null or empty, and hidden
     * otherwise.
     */
    private void updateEmptyLabel() {
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (items == null || items.size() <= 0) {
                    emptyLabel.setVisibility(View.VISIBLE);
                } else {
                    emptyLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * An empty or null page leaves items unchanged and only refreshes the empty label.
     * Non-container entries are kept. A container whose Container object is null is dropped. Audio
     * is checked first, so a container flagged as both audio and video is kept; otherwise image or
     * video containers are dropped and all others kept.
     */
    private void appendItems(ArrayList<ContentItem> contentItems) {
        if (contentItems == null || contentItems.size() == 0) {
            updateEmptyLabel();
            LogHelper.AppLogger.log("APP-UI", "contentItems empty");
            return;
        }
        List<ContentItem> newContentItems = new ArrayList<ContentItem>();
        for (ContentItem c : contentItems) {
            if (c.isContainer()) {
                Container container = c.getContainer();
                if (container != null) {
                    boolean bAudio = DIDLContentScanner.isAudioContainer(container);
                    boolean bImage = DIDLContentScanner.isImageContainer(container);
                    boolean bVideo = DIDLContentScanner.isVideoContainer(container);
                    LogHelper.AppLogger.log("APP-UI", "audio:" + bAudio + ",bImage:" + bImage
                            + ",bVideo:" + bVideo);
                    if (bAudio) {
                        newContentItems.add(c);
                    } else if (bImage || bVideo) {
                        continue;
                    } else {
                        newContentItems.add(c);
                    }
                } else {
                    continue;
                }
            } else {
                LogHelper.AppLogger.log("APP-UI", "ContentItem c: is not container");
                newContentItems.add(c);
            }
        }

        if (items == null) {
            items = new ArrayList<ContentItem>();
        }
        items.addAll(newContentItems);
        updateEmptyLabel();
        // The adapter is updated only through message 2, on the main looper.
        messageHandler.sendEmptyMessage(2);
    }

    /**
     * Uses container id "0", which the UPnP ContentDirectory standard reserves for the root.
     * Returns null when the service or its device is missing.
     */
    protected Container createRootContainer(Service cds) {
        Container rootContainer = new Container();
        rootContainer.setId("0");
        if (cds == null || cds.getDevice() == null) {
            return null;
        }
        rootContainer.setTitle("Content Directory on " + cds.getDevice().getDisplayString());
        return rootContainer;
    }

    @Override
    public void onRefreshData() {
        applyDefaultSkin();
    }


    private void applyDefaultSkin() {
        applyThemeColor(contentView, ThemeColors.colorText);
    }

    public void setTitle(String str) {
        title = str;
    }

    @Override
    protected int getLayoutId() {
        return com.galsaza.AudioCast.R.layout.frag_music_remote_details_multix;
    }

    @Override
    public void onSkinChanged() {
    }

    /**
     * A fragment-hide menu event makes the list redraw on the main thread. A skin change calls
     * onSkinChanged.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }else if(data != null && data instanceof MessageMenuObject && ((MessageMenuObject)data).getType().equals(MessageMenuType.TYPE_FRAGMENT_HIDE)){
            if (messageHandler != null) {
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }

                    }
                });

            }
        }
    }
}
