/*
 * Builds a bottom-left dialog that lists a device and its group members in one of three modes. The
 * modes are picking free devices to add (checkboxes), picking one member to configure (reported to
 * a listener), or adjusting member volumes and channels with a synthetic "group volume" slider.
 * The required call order is: construct (which registers on EventBus), then initDialog to inflate
 * views, then setters including setDevice and setGroupType, then show. show rebuilds
 * deviceEntries, and row i of itemContainer then matches entry i, which the later refreshes rely
 * on. seekBaseVolume, lastVolumeTime, seekTracking and lastUpdateTime are shared by the slider
 * callbacks and the bus handler to throttle and suppress refreshes. dismiss undoes the
 * registration and drops pending handler work.
 */
package com.galsaza.view.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zentalia.mrm.GroupDeviceHelper;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MultiDeviceEventItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.MaxHeightScrollView;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every public setter returns this so calls can be chained after initDialog.
 */
public class DlgOperateGroupDevice {
    /**
     * Inflates rows and is cast to Activity by the album-art callbacks, so callers pass an
     * Activity. dismiss sets it to null, and pending image callbacks then return without touching
     * views.
     */
    private Context context = null;
    private Dialog dialog = null;
    private LinearLayout itemContainer = null;
    private MaxHeightScrollView scrollView = null;
    private TextView titleView = null;
    private LinearLayout titleLayout;
    private TextView artistView;
    private TextView cancelView = null;
    private Display display = null;
    private DeviceItem device;
    /**
     * Decides which entries are built, which row layout is inflated and whether the header shows.
     * If it is left null, show lists no rows at all.
     */
    private GROUP_TYPE groupType;
    /**
     * Rebuilt in place by buildDeviceEntries on every show and refresh. Index 0 is always the
     * anchor device.
     */
    private List<DeviceEntry> deviceEntries = new ArrayList<>();
    Drawable volumeDrawable;
    Drawable silentDrawable;
    /**
     * The no-argument constructor binds to the looper of the constructing thread. dismiss removes
     * every pending callback posted here.
     */
    private Handler handler = new Handler();
    /**
     * Progress from which the next group step is measured. It is set when a group drag starts and
     * advanced only after a step is applied.
     */
    private int seekBaseVolume = 0;
    /**
     * Time of the last accepted group step. Steps within 150 ms of it are dropped, and it is
     * zeroed to force the release resend through.
     */
    private long lastVolumeTime = 0;
    /**
     * True while a slider is being dragged. Volume events from the bus are ignored meanwhile, so
     * remote refreshes do not move the bar under the finger.
     */
    private boolean seekTracking = false;
    private ImageView iconView;
    private TextView subTitleView;

    /**
     * Registers immediately, so every instance needs dismiss to unregister, whether or not it was
     * shown.
     */
    public DlgOperateGroupDevice(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Used only to give the inflated content a minimum width equal to the screen width.
        display = windowManager.getDefaultDisplay();
        EventBus.getDefault().register(this);
    }

    /**
     * Must run before setTitle, setCancelable, setCancelText, setCanceledOnTouchOutside and show,
     * because the views and the dialog those use are null until here.
     */
    public DlgOperateGroupDevice initDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dlg_operate_group_device, null);
        dialogView.setMinimumWidth(display.getWidth());
        titleLayout = (LinearLayout) dialogView.findViewById(R.id.title_layout);
        scrollView = (MaxHeightScrollView) dialogView.findViewById(R.id.vscrollview1);
        itemContainer = (LinearLayout) dialogView.findViewById(R.id.vlinearlayout1);
        titleView = (TextView) dialogView.findViewById(R.id.vtitle);
        artistView = (TextView) dialogView.findViewById(R.id.vtitle2);
        cancelView = (TextView) dialogView.findViewById(R.id.vcancel);
        iconView = (ImageView) dialogView.findViewById(R.id.iv_icon);
        subTitleView = (TextView) dialogView.findViewById(R.id.tv_sub_title);

        dialog = new Dialog(context, R.style.ActionOperateGroupDialogStyle);
        // The bottom button reports "ok" to the callback and then runs the full dismiss cleanup.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onOperate("ok");
                }
                dismiss();
            }
        });

        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        // Anchors the window at the bottom-left corner with no offset. The width is taken from the
        // application's menu drawer width.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = WAApplication.instance.menuDrawerWidth;
        dialogWindow.setAttributes(lp);
        return this;
    }

    /**
     * checked marks membership or selection. selectable decides whether the user may toggle the
     * entry, and in the modes that filter, non-selectable slave entries are never listed.
     */
    public class DeviceEntry {
        public DeviceItem device;
        public boolean checked = false;
        public boolean selectable = true;
    }

    public DeviceItem getDevice() {
        return device;
    }

    /**
     * Returns null rather than an empty list when there are no entries, as before show or with no
     * device set. As a side effect it copies each entry's checked flag into its device's
     * devStatus.bChecked.
     */
    public List<DeviceItem> getAllDevices() {
        if (deviceEntries == null || deviceEntries.size() == 0) return null;
        List<DeviceItem> all = new ArrayList<>();
        for (DeviceEntry e : deviceEntries) {
            e.device.devStatus.bChecked = e.checked;
            all.add(e.device);
        }
        return all;
    }

    /**
     * The anchor entry is created checked, so it is normally in the result. The result is null
     * when there are no entries.
     */
    public List<DeviceItem> getCheckedDevices() {
        if (deviceEntries == null || deviceEntries.size() == 0) return null;
        List<DeviceItem> result = new ArrayList<>();
        for (DeviceEntry e : deviceEntries) {
            if (e.checked) {
                result.add(e.device);
            }
        }
        return result;
    }

    public DlgOperateGroupDevice setGroupType(GROUP_TYPE groupType) {
        this.groupType = groupType;
        return this;
    }

    /**
     * An empty or null title does not hide the view; it only removes its minimum height and
     * padding. show can later replace the text with the album title.
     */
    public DlgOperateGroupDevice setTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            titleView.setMinHeight(0);
            titleView.setPadding(0, 0, 0, 0);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        return this;
    }

    /**
     * Unlike setTitle this checks for a null view, so it does nothing before initDialog.
     */
    public DlgOperateGroupDevice setSubTitle(String title) {
        if (subTitleView != null) {
            subTitleView.setText(title);
        }
        return this;
    }

    public DlgOperateGroupDevice setCancelable(boolean flag) {
        dialog.setCancelable(flag);
        return this;
    }


    /**
     * An empty or null string keeps the text from the layout.
     */
    public DlgOperateGroupDevice setCancelText(String str) {
        if (!TextUtils.isEmpty(str)) {
            cancelView.setText(str);
        }
        return this;
    }

    public DlgOperateGroupDevice setCanceledOnTouchOutside(boolean flag) {
        dialog.setCanceledOnTouchOutside(flag);
        return this;
    }

    public DlgOperateGroupDevice setDevice(DeviceItem item) {
        this.device = item;
        return this;
    }

    /**
     * Order matters here. The album info and entries both read the device and group type set
     * beforehand, rows are inflated from the entries just built, and theme colors are applied
     * after text is set. The dismiss listener makes back-press or outside-touch dismissal run the
     * same cleanup as the button.
     */
    public void show() {
        bindAlbumInfo();
        buildDeviceEntries();
        populateItemViews();
        updateTitleVisibility();
        applyTheme();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismiss();
            }
        });
    }

    /**
     * Unregisters from the bus, clears the context, drops queued handler work and closes the
     * dialog. The dialog field is set to null so later calls skip the dialog step.
     */
    public void dismiss() {
        EventBus.getDefault().unregister(this);
        context = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Walks device, then devInfoExt, then albumInfo, and stops silently at the first null. The
     * title changes only for a non-empty album title, the artist line is hidden when the artist is
     * empty, and art is requested only for a non-empty URI.
     */
    private void bindAlbumInfo() {
        if (device == null) return;
        DeviceInfoExt deviceInfoExt = device.devInfoExt;
        if (deviceInfoExt == null) return;
        AlbumInfo albumInfo = deviceInfoExt.albumInfo;
        if (albumInfo == null) return;

        if (titleView != null && !TextUtils.isEmpty(albumInfo.title)) {
            titleView.setText(albumInfo.title);
        }
        if (artistView != null) {
            String artist = albumInfo.artist;
            if (!TextUtils.isEmpty(artist)) {
                artistView.setVisibility(View.VISIBLE);
                artistView.setText(artist);
            } else {
                artistView.setVisibility(View.GONE);
            }
        }

        if (!TextUtils.isEmpty(albumInfo.albumArtURI)) {
            loadAlbumArt(albumInfo.albumArtURI);
        }
    }

    /**
     * The default image chosen by the config flag serves as both placeholder and error image. The
     * bitmap is requested with the memory cache enabled and the source disk-cache strategy, and
     * both callbacks hop to the UI thread before touching iconView.
     */
    private void loadAlbumArt(String albumArtUrl) {
        int icon_def;
        if (AppConfig.useAltDefaultAlbumArt) {
            icon_def = R.drawable.global_images2;
        } else {
            icon_def = R.drawable.global_images;
        }
        final int iconResId = icon_def;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(iconResId)
                .setErrorResId(iconResId)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
        String url = albumArtUrl;
        if (url != null) {
            // Any of the three listed hosts is rewritten to the single API host. Other URLs pass
            // through unchanged.
            if (url.contains("direct.rhapsody.com") || url.contains("direct.napster.com") || url.contains("direct-ns.rhapsody.com")) {
                url = url.replace("direct.rhapsody.com", "api.napster.com");
                url = url.replace("direct.napster.com", "api.napster.com");
                url = url.replace("direct-ns.rhapsody.com", "api.napster.com");
            }
        }
        GlideMgtUtil.loadBitmap(context.getApplicationContext(), url, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                // The bitmap is shown only when this dialog has a device and the application has a
                // current device; otherwise it is dropped.
                DeviceItem deviceItem = WAApplication.instance.currentDevice;
                if (device != null && deviceItem != null) {
                    Activity activity = (Activity) context;
                    if (activity == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iconView.setImageBitmap(bitmap);
                        }
                    });
                    return;
                }
                return;
            }

            @Override
            public void onError() {
                // Falls back to the default image only when the current device and this dialog's
                // device both have non-empty uuids and the context is still set.
                if (WAApplication.instance.currentDevice == null) return;
                if (TextUtils.isEmpty(WAApplication.instance.currentDevice.uuid)) return;
                if (TextUtils.isEmpty(device.uuid)) return;
                if (context == null) return;
                Activity activity = (Activity) context;
                if (activity == null) return;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iconView.setImageResource(iconResId);
                    }
                });
            }
        });
    }

    /**
     * The cancel button's skin background is tinted with a pressed-state list built from
     * colorActive and colorSelected. If tinting yields null, the layout's background is kept.
     */
    private void applyTheme() {
        // 应用主题色
        if (subTitleView != null) {
            subTitleView.setTextColor(ThemeColors.colorAccent);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorOverlay);
        }
        if (cancelView != null) {
            Drawable background = SkinStrings.wrapDrawable(
                    SkinStrings.loadDrawable("btn_background"));
            int colorList = ThemeColors.colorSelected;
            background = SkinStrings.tintDrawable(background,
                    SkinStrings.getPressedColorList(ThemeColors.colorActive, colorList));
            if (background != null) {
                cancelView.setBackground(background);
            }
            cancelView.setTextColor(ThemeColors.colorSurface);
        }
    }


    /**
     * The header is shown only for ADD_GROUP and hidden for the other two modes. A null type
     * leaves the layout default.
     */
    private void updateTitleVisibility() {
        if (groupType == GROUP_TYPE.ADD_GROUP) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.VISIBLE);
            }
        } else if (groupType == GROUP_TYPE.SETTING_GROUP) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
        } else if (groupType == GROUP_TYPE.VOLUME_GROUP) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entry 0 is the anchor device, checked and not selectable. ADD_GROUP then appends other UPnP
     * devices that count as free, followed by slave devices in any mode that pass the membership
     * rule. VOLUME_GROUP finally appends the synthetic group row. It returns with no change when
     * no device is set.
     */
    private void buildDeviceEntries() {
        if (device == null) return;
        if (deviceEntries == null) {
            deviceEntries = new ArrayList<>();
        } else {
            deviceEntries.clear();
        }
        DeviceEntry localMaster = new DeviceEntry();
        localMaster.device = device;
        localMaster.checked = true;
        localMaster.selectable = false; // 已经添加过的设备不能被删掉
        deviceEntries.add(localMaster);
        DeviceEntry lastEntry = localMaster;

        // Only this mode offers other masters as candidates, and the anchor itself is skipped by
        // uuid.
        if (groupType == GROUP_TYPE.ADD_GROUP) {
            List<DeviceItem> allMaster = UpnpDeviceManager.getInstance().getDeviceList();
            if (allMaster != null) {
                for (DeviceItem item : allMaster) {
                    if (TextUtils.equals(item.uuid, device.uuid)) continue;
                    boolean isFree = false;
                    // A device counts as free under the multiroom flag when it has no group
                    // members, always under master-uuid grouping, and otherwise when no slave is
                    // routed to its uuid.
                    if (AppConfig.mrmGroupEnabled) {
                        List<DeviceItem> group = GroupDeviceHelper.instance.findGroupMembers(item);
                        isFree = group == null || group.size() <= 0;
                    } else if (AppConfig.groupByMasterUuid) {
                        isFree = true;
                    } else {
                        List<DeviceItem> slaveDevice = SlaveDeviceManager.getInstance().getGroupDevices(item.uuid);
                        isFree = slaveDevice == null || slaveDevice.size() == 0;
                    }

                    if (isFree) {
                        // 添加之前先判断这台设备是否包含了分组信息和组成员，如果都没有才添加
                        DeviceEntry entry = new DeviceEntry();
                        entry.device = item;
                        entry.checked = false;
                        entry.selectable = true;
                        deviceEntries.add(entry);
                        lastEntry = entry;
                    }

                }
            }
        }

        // ADD_GROUP considers every known slave. Volume and setting modes take only this device's
        // related devices or group devices, depending on the grouping flag.
        List<DeviceItem> deviceList = null;
        if (groupType == GROUP_TYPE.ADD_GROUP) {
            deviceList = SlaveDeviceManager.getInstance().getDeviceList();
        } else if (groupType == GROUP_TYPE.VOLUME_GROUP || groupType == GROUP_TYPE.SETTING_GROUP) {
            if (AppConfig.groupByMasterUuid) {
                deviceList = SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid);
            } else {
                deviceList = SlaveDeviceManager.getInstance().getGroupDevices(device.uuid);
            }
        }

        if (deviceList != null) {
            for (DeviceItem item : deviceList) {
                DeviceEntry entry = new DeviceEntry();
                // lastEntry is moved even for entries that are dropped below, so it always names
                // the last entry built.
                lastEntry = entry;
                entry.device = item;
                // Under the multiroom and default rules a non-member is marked unselectable and is
                // dropped below. Under master-uuid grouping selectable stays true, so every
                // related device is listed and only checked reflects membership.
                if (AppConfig.mrmGroupEnabled) {
                    if (GroupDeviceHelper.instance.isSameGroup(item, device)) {
                        entry.checked = true;
                        entry.selectable = true;
                    } else {
                        entry.checked = false;
                        entry.selectable = false;
                    }
                } else if (AppConfig.groupByMasterUuid) {
                    if (TextUtils.equals(item.devStatus.master_uuid, device.devStatus.uuid)) {
                        entry.checked = true;
                    } else {
                        entry.checked = false;
                    }
                } else {
                    if (TextUtils.equals(item.Router, device.uuid)) {
                        entry.checked = true;
                        entry.selectable = true;
                    } else {
                        entry.checked = false;
                        entry.selectable = false;
                    }
                }

                // Only selectable entries are kept.
                if (entry.selectable) {
                    deviceEntries.add(entry);
                }
            }
        }

        // The synthetic row is recognised everywhere by pendSlave "group volume"; its Name is the
        // localized label. The last built entry is unchecked and made unselectable: with no slaves
        // that entry is the anchor, so getCheckedDevices would then return an empty list.
        if (groupType == GROUP_TYPE.VOLUME_GROUP) {
            DeviceEntry entry = new DeviceEntry();
            DeviceItem item = new DeviceItem();
            item.pendSlave = "group volume";
            item.Name = SkinStrings.getString("Group volume");
            entry.device = item;
            lastEntry.checked = false;
            lastEntry.selectable = false;
            deviceEntries.add(entry);
        }
    }

    /**
     * Clears old rows and inflates one row per entry in order, so row i always shows entry i.
     * Entries of an unknown mode get no row.
     */
    private void populateItemViews() {
        if (itemContainer != null) {
            itemContainer.removeAllViews();
        }
        int count = deviceEntries.size();

        for (int i = 0; i < count; ++i) {
            DeviceEntry entry = deviceEntries.get(i);
            if (groupType == GROUP_TYPE.SETTING_GROUP || groupType == GROUP_TYPE.ADD_GROUP) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_operate_device, null);
                bindDeviceItem(itemView, entry);
                itemContainer.addView(itemView);
            } else if (groupType == GROUP_TYPE.VOLUME_GROUP) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_operate_device_volume, null);
                bindVolumeItem(itemView, entry);
                itemContainer.addView(itemView);
            }
        }
    }

    /**
     * Wires one slider row. Ordinary rows send the bar's absolute level to their device. The group
     * row instead turns each bar movement into a relative step applied to the master and all
     * related devices.
     */
    private void bindVolumeItem(View itemView, final DeviceEntry entry) {
        if (entry == null || entry.device == null) return;

        TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.iv_volume_icon);
        SeekBar seekBar = (SeekBar) itemView.findViewById(R.id.seekbar_volume);
        ImageView channelIcon = (ImageView) itemView.findViewById(R.id.iv_channel);

        if (titleView != null) {
            titleView.setText(entry.device.Name);
        }

        // Driven by DelayedVolumeSeekListener, which decides when onVolumeChanged, onStart,
        // onTrackingStopped and onVolumeReleased fire.
        DelayedVolumeCallback delaySeekbarListener = new DelayedVolumeCallback() {
            @Override
            public void onVolumeChanged(int volume) {
                if (entry.device.pendSlave.equals("group volume")) {
                    // Accepts at most one group step per 150 ms.
                    if (System.currentTimeMillis() - lastVolumeTime < 150) return;
                    lastVolumeTime = System.currentTimeMillis();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The step is taken from seekBaseVolume, which onStart sets and each
                            // applied step advances. The scaled step is added to each
                            // device's own level, which keeps the offsets between devices.
                            int gap = volume - seekBaseVolume;
                            // Example: base 40 and bar 30 give gap -10. With the master and one
                            // slave that can move and one slave already at 0, computeVolumeDelta
                            // returns -15, so each device that can still drop moves by 15.
                            int realStep = computeVolumeDelta(device, gap);
                            int master = device.devInfoExt.getDlnaCurrentVolume() + realStep;
                            // The computed level is clamped to the range 0 to 100.
                            master = master <= 0 ? 0 : master >= 100 ? 100 : master;
                            // At either end of the bar every device is forced to that end, which
                            // wipes out the offsets between devices.
                            if (volume <= 0) {
                                setDeviceVolume(device, 0);
                            } else if (volume >= 100) {
                                setDeviceVolume(device, 100);
                            } else {
                                setDeviceVolume(device, master);
                            }
                            // Dropped steps never move the base, so the next accepted step still
                            // carries their distance.
                            seekBaseVolume = volume;

                            // Each related device gets the same scaled step added to its own
                            // current level, clamped to 0 to 100.
                            List<DeviceItem> slaveDevices = SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid);
                            if (slaveDevices != null && slaveDevices.size() > 0) {
                                int count = slaveDevices.size();
                                for (int i = 0; i < count; ++i) {
                                    DeviceItem item = slaveDevices.get(i);
                                    if (item != null) {
                                        int value = item.devInfoExt.getDlnaCurrentVolume() + realStep;
                                        value = value <= 0 ? 0 : value >= 100 ? 100 : value;
                                        if (volume <= 0) {
                                            setDeviceVolume(item, 0);
                                        } else if (volume >= 100) {
                                            setDeviceVolume(item, 100);
                                        } else {
                                            setDeviceVolume(item, value);
                                        }
                                    }
                                }

                                // The icon is switched only when related devices exist.
                                if (volume <= 0) {
                                    if (silentDrawable != null) {
                                        iconView.setBackground(silentDrawable);
                                    }
                                } else {
                                    if (volumeDrawable != null) {
                                        iconView.setBackground(volumeDrawable);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // A non-group row sets its own device to the bar value directly.
                    setDeviceVolume(entry.device, volume);
                }

            }

            @Override
            public void onStart() {
                // Stamping lastUpdateTime starts the 5 second window in which bus volume events
                // are ignored.
                seekTracking = true;
                lastUpdateTime = System.currentTimeMillis();
                DeviceItem item = entry.device;
                if (item != null) {
                    item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                    item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                }
                // The bar position at touch-down becomes the reference for the first group step.
                if (item.pendSlave.equals("group volume")) {
                    seekBaseVolume = seekBar.getProgress();
                }
                WAApplication.instance.sendBroadcast(new Intent("volume update "));
                WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));

            }

            @Override
            public void onTrackingStopped() {
                // Stamping lastVolumeTime here drops any group step arriving within 150 ms of
                // release, and the delayed resend below covers that gap.
                seekTracking = false;
                lastVolumeTime = System.currentTimeMillis();
                lastUpdateTime = System.currentTimeMillis();
                DeviceItem item = entry.device;
                if (item != null) {
                    item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                    item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                }
                if (item.pendSlave.equals("group volume")) {
                    // A release within 150 ms of the last step is dropped above, and the master's
                    // setVolume drops a level sent within 150 ms of its last one: one drag
                    // interval later the bar's final position is sent again (a step already
                    // applied resends each device's level).
                    final int released = seekBar.getProgress();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Zeroing guarantees that the throttle check at the top of
                            // onVolumeChanged passes for this resend.
                            lastVolumeTime = 0;
                            onVolumeChanged(released);
                        }
                    }, DelayedVolumeSeekListener.INTERVAL_MS);
                }
            }

            @Override
            public void onVolumeReleased() {
                DeviceItem item = entry.device;
                if (item != null) {
                    item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                    item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                }
            }
        };
        // The wrapper turns raw SeekBar events into the delayed callbacks above.
        seekBar.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(delaySeekbarListener));
        // Initial position, thumb tint and icon come from the levels the devices report locally.
        updateSeekBar(seekBar, entry.device);
        updateVolumeIcon(iconView, entry.device);

        // INVISIBLE rather than GONE keeps the group row aligned with the device rows.
        if (entry.device.pendSlave.equals("group volume")) {
            channelIcon.setVisibility(View.INVISIBLE);
        } else {
            channelIcon.setVisibility(View.VISIBLE);
            updateChannelIcon(channelIcon, entry.device);
        }

        // Each tap advances the channel and repaints the icon straight from the value
        // toggleChannel has stored locally.
        channelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChannel(entry);
                updateChannelIcon(channelIcon, entry.device);
            }
        });
    }

    // Scales the step by how many group members can still move in its direction
    private int computeVolumeDelta(DeviceItem device, int delta) {
        int masterVolume = device.devInfoExt.getDlnaCurrentVolume();
        int changeCount = 0;
        int total = 1;

        if (masterVolume <= 0) {
            if (delta > 0) {
                changeCount = 1;
            }
        } else if (masterVolume >= 100) {
            if (delta < 0) {
                changeCount = 1;
            }
        } else {
            changeCount = 1;
        }

        // Only slaves routed to this master's devStatus.uuid are counted, and the scan stops at
        // the first entry marked master.
        List<DeviceItem> groupSlave = SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid);
        for (int i = 0; i < groupSlave.size(); ++i) {
            DeviceItem item = groupSlave.get(i);
            if (item.pendSlave.equals("slave") && item.Router.equals(device.devStatus.uuid)) {
                int volume = item.devInfoExt.getDlnaCurrentVolume();
                if (volume <= 0) {
                    if (delta > 0) {
                        changeCount++;
                    }
                } else if (volume >= 100) {
                    if (delta < 0) {
                        changeCount++;
                    }
                } else {
                    changeCount++;
                }
                total++;
            } else if (item.pendSlave.equals("master")) {
                break;
            }
        }

        if (changeCount != 0) {
            float delta_ = delta;
            // The division is integer and happens before 0.5 is added away from zero. Example:
            // total 3, changeCount 2, delta -10 gives -30/2 = -15, then -15.5, cast to -15.
            return (int) ((total * delta) / changeCount + (0 < delta_ ? 0.5 : -0.5));
        } else {
            return delta;
        }
    }

    /**
     * Cycles the channel 0, 1, 2 and back to 0; any other value is resent unchanged. A master or
     * an offline slave is set through its own service, while an online slave is set through its
     * master found by Router. Slave values are mirrored into the slave manager's copy.
     */
    private void toggleChannel(DeviceEntry entry) {
        int currentIndex = entry.device.devInfoExt.getDlnaChannel();
        int index = currentIndex;
        if (currentIndex == 0) {
            index = 1;
        } else if (currentIndex == 1) {
            index = 2;
        } else if (currentIndex == 2) {
            index = 0;
        }
        if (entry.device.pendSlave.equals("master")) {
            DlnaServiceProvider service = ServiceManager.getInstance().getService(entry.device.uuid);
            if (service != null) {
                service.setChannel(index);
            }

        } else if (entry.device.pendSlave.equals("slave")) {
            if (!WAApplication.instance.networkAvailable) {
                DlnaServiceProvider service = ServiceManager.getInstance().getService(entry.device.uuid);
                if (service != null) {
                    service.setChannel(index);
                }
            } else {
                DeviceItem masterDevItem = UpnpDeviceManager.getInstance().findDeviceByUuid(entry.device.Router);
                if (masterDevItem != null) {
                    DeviceAction.setSlaveChannel(masterDevItem, entry.device, index);
                }
            }

            DeviceItem slaveDevItem = SlaveDeviceManager.getInstance().getDeviceByUuid(entry.device.uuid);
            if (slaveDevItem != null) {
                slaveDevItem.devInfoExt.setDlnaChannel(index);
            }
        }

        // Stored locally whether or not a command was sent, so the icon changes at once.
        entry.device.devInfoExt.setDlnaChannel(index);
    }

    /**
     * Routes the level the same way toggleChannel routes channels, and records it locally before
     * each send so readers see the new level. It then broadcasts a volume update and posts a
     * slider refresh.
     */
    private void setDeviceVolume(DeviceItem d, int volume) {
        String uuid = d.uuid;
        if (d == null) return;
        LogHelper.logger.d("GROUP-UI", "seek vol entry:" + d);
        if (d.pendSlave.equals("master")) {
            DlnaServiceProvider service = ServiceManager.getInstance().getService(uuid);
            if (service != null) {
                d.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                service.setVolume(volume);
            }
        } else if (d.pendSlave.equals("slave")) {
            if (!WAApplication.instance.networkAvailable) {
                DlnaServiceProvider service = ServiceManager.getInstance().getService(uuid);
                if (service != null) {
                    d.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                    service.setVolume(volume);
                }
            } else {
                // Posted so the master lookup and the send run after the current callback. When no
                // master is found, nothing is sent and the local level stays unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceItem masterDev = UpnpDeviceManager.getInstance().findDeviceByUuid(d.Router);
                        LogHelper.logger.d("GROUP-UI", "masterDev=" + masterDev);
                        if (masterDev != null) {
                            d.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                            DeviceAction.setSlaveVolume(masterDev, d, volume);
                        }
                    }
                });
            }

            DeviceItem slaveDevItem = SlaveDeviceManager.getInstance().getDeviceByUuid(d.uuid);
            if (slaveDevItem != null) {
                slaveDevItem.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
            }
        }

        WAApplication.instance.sendBroadcast(new Intent("volume update "));
        // The rebuild runs on a later turn of the handler, after the posted send above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshVolumes(d);
            }
        });
    }

    /**
     * Rebuilds the entries from the managers' current state, then repaints the channel icon of
     * each row by index. It stops when rows outnumber entries and skips rows without a channel
     * icon.
     */
    private void refreshChannels() {
        buildDeviceEntries();
        for (int index = 0; index < itemContainer.getChildCount(); ++index) {
            View child = itemContainer.getChildAt(index);
            ImageView channelIcon = (ImageView) child.findViewById(R.id.iv_channel);
            if (index >= deviceEntries.size()) break;

            DeviceItem entry = deviceEntries.get(index).device;
            if (channelIcon != null)
                updateChannelIcon(channelIcon, entry);
        }
    }

    /**
     * Rebuilds the entries, then re-reads each row's slider by index and stops when rows outnumber
     * entries.
     */
    private void refreshVolumes(DeviceItem item) {
        buildDeviceEntries();
        for (int index = 0; index < itemContainer.getChildCount(); ++index) {
            View child = itemContainer.getChildAt(index);
            SeekBar volumeSeekBar = (SeekBar) child.findViewById(R.id.seekbar_volume);
            if (index >= deviceEntries.size()) break;

            DeviceItem entry = deviceEntries.get(index).device;
            if (volumeSeekBar != null) {
                updateSeekBar(volumeSeekBar, entry);
            }
        }
    }

    /**
     * ColorStateList uses the first state set that matches, so the pressed state must come before
     * the empty set that matches everything. Grey gives a grey thumb in both states; otherwise the
     * thumb is grey when pressed and white otherwise.
     */
    private ColorStateList buildTintList(boolean grey) {
        int[] colors;
        if (grey) {
            colors = new int[]{WAApplication.appResources.getColor(R.color.gray),
                    WAApplication.appResources.getColor(R.color.gray),
            };
        } else {
            colors = new int[]{WAApplication.appResources.getColor(R.color.gray),
                    WAApplication.appResources.getColor(R.color.white),
            };
        }
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        return new ColorStateList(states, colors);
    }

    /**
     * The group row shows the group average instead of its own level, and a zero level greys the
     * thumb on API 21 and above. A bar the user is pressing keeps its position so refreshes do not
     * fight the finger.
     */
    private void updateSeekBar(SeekBar seekBar, DeviceItem entry) {
        int volume = entry.devInfoExt.getDlnaCurrentVolume();
        if (seekBar == null) return;
        // If the device is group volume
        if (entry.pendSlave.equals("group volume")) {
            volume = getGroupVolume(device);
        }
        if (volume > 0) {
            if (Build.VERSION.SDK_INT >= 21) {
                ColorStateList list = buildTintList(false);
                if (list != null) seekBar.setThumbTintList(list);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                ColorStateList list = buildTintList(true);
                if (list != null) seekBar.setThumbTintList(list);
            }
            seekBar.invalidate();
        }

        if (seekBar.isPressed()) return;
        seekBar.setProgress(volume);
    }

    /**
     * Returns the integer mean of the master and the slaves routed to it. Example: levels 30, 45
     * and 50 give 125 / 3 = 41. It reads a copy of the related list, keys on devStatus.uuid under
     * master-uuid grouping and on uuid otherwise, and stops at the first master entry.
     */
    private int getGroupVolume(DeviceItem device) {
        int volume = 0;
        List<DeviceItem> sockets = new ArrayList<>(SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid));
        volume += device.devInfoExt.getDlnaCurrentVolume();
        int count = 1;
        for (int i = 0; i < sockets.size(); ++i) {
            DeviceItem item = sockets.get(i);
            String uuid = device.uuid;
            if (AppConfig.groupByMasterUuid) {
                uuid = device.devStatus.uuid;
            }
            if (item.pendSlave.equals("slave") && item.Router.equals(uuid)) {
                volume += item.devInfoExt.getDlnaCurrentVolume();
                count++;
            } else if (item.pendSlave.equals("master")) {
                break;
            }
        }
        return volume / count;
    }

    /**
     * Runs only when a row is bound. Later volume changes update the group row's icon from the
     * step runnable instead.
     */
    private void updateVolumeIcon(ImageView volumeIcon, DeviceItem entry) {
        if (volumeIcon == null) return;
        if (entry.devInfoExt.getDlnaCurrentVolume() > 0) {
            if (volumeDrawable != null) {
                volumeIcon.setImageDrawable(volumeDrawable);
            }
        } else {
            if (silentDrawable != null) {
                volumeIcon.setImageDrawable(silentDrawable);
            }
        }
    }

    /**
     * Maps channel 0, 1 or 2 to its icon; other values leave resId at 0.
     */
    private void updateChannelIcon(ImageView channelIcon, DeviceItem entry) {
        int index = entry.devInfoExt.getDlnaChannel();
        int resId = 0;
        if (index == 0) {
            resId = R.drawable.ic_sortview_channel0;
        } else if (index == 1) {
            resId = R.drawable.ic_sortview_channel1;
        } else if (index == 2) {
            resId = R.drawable.ic_sortview_channel2;
        }

        Drawable icon_channel = WAApplication.appResources.getDrawable(resId);
        if (icon_channel != null) {
            channelIcon.setImageDrawable(icon_channel);
        }
    }

    /**
     * Fills an ADD_GROUP or SETTING_GROUP row. Unselectable entries tint the toggle with the
     * secondary color in both states, while selectable ones use the same overlay and accent pair
     * whether checked or not. In ADD_GROUP taps change entry.checked; in SETTING_GROUP a tap
     * reports the device and closes the dialog.
     */
    private void bindDeviceItem(View itemView, final DeviceEntry entry) {
        TextView titleView = (TextView) itemView.findViewById(R.id.tv_title);
        final ToggleButton toggleButton = (ToggleButton) itemView.findViewById(R.id.btn_check);
        RelativeLayout itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);

        if (titleView != null) {
            titleView.setText(entry.device.Name);
        }
        if (toggleButton != null) {
            Drawable defIconDrawable = SkinStrings.getDrawableByName(WAApplication.instance, 0, "select_icon_operate_device_checked");
            defIconDrawable = SkinStrings.wrapDrawable(defIconDrawable);
            int checkedId = ThemeColors.colorActive;
            int uncheckId = ThemeColors.colorAccent;
            int mode;
            int defMode;
            if (!entry.selectable) {
                mode = ThemeColors.colorSecondary;
                defMode = ThemeColors.colorSecondary;
            } else if (entry.checked) {
                mode = ThemeColors.colorOverlay;
                defMode = ThemeColors.colorAccent;
            } else {
                mode = ThemeColors.colorOverlay;
                defMode = ThemeColors.colorAccent;
            }
            defIconDrawable = SkinStrings.tintDrawable(defIconDrawable, SkinStrings.getCheckedColorList(mode, defMode));
            if (toggleButton != null && defIconDrawable != null) {
                toggleButton.setBackground(defIconDrawable);
            }
            if (groupType == GROUP_TYPE.ADD_GROUP) {
                toggleButton.setChecked(entry.checked);
                // Unselectable entries are dimmed and disabled so they cannot be toggled directly.
                if (!entry.selectable) {
                    toggleButton.setAlpha(0.5f);
                    toggleButton.setEnabled(false);
                } else {
                    toggleButton.setEnabled(true);
                }
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // setChecked calls from code also fire this listener, so only real presses
                        // update the entry.
                        if (!buttonView.isPressed()) {
                            return;
                        }
                        if (!entry.selectable) {
                            toggleButton.setAlpha(0.5f);
                            return;
                        }
                        entry.checked = isChecked;
                    }
                });
            } else if (groupType == GROUP_TYPE.SETTING_GROUP) {
                Drawable moreButtonDrawable = SkinStrings.getTintedDrawable("devicelist_settings_more_default", ThemeColors.colorOverlay);
                if (moreButtonDrawable != null) {
                    moreButtonDrawable.setBounds(0, 0, moreButtonDrawable.getMinimumWidth(), moreButtonDrawable.getMinimumHeight());
                    toggleButton.setBackgroundDrawable(moreButtonDrawable);
                }
            }
        }
        if (itemLayout != null) {
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (groupType == GROUP_TYPE.ADD_GROUP) {
                        if (!entry.selectable) {
                            toggleButton.setAlpha(0.5f);
                            return;
                        }
                        // A row tap flips the entry and syncs the toggle. The toggle listener then
                        // returns early because the button itself was not pressed.
                        entry.checked = !entry.checked;
                        toggleButton.setChecked(entry.checked);
                    } else if (groupType == GROUP_TYPE.SETTING_GROUP) {
                        if (listener != null) {
                            listener.onDeviceSelected(entry.device);
                        }
                        // Closing the dialog fires the dismiss listener set in show, which runs
                        // the full cleanup.
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Stamped at drag start and end. Bus volume events within 5000 ms of either are ignored.
     */
    long lastUpdateTime = 0;

    /**
     * Delivered on the main thread, and acts only in VOLUME_GROUP. Volume events refresh the
     * sliders unless a drag is active or recent, and channel events rebuild the entries and
     * repaint channel icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupDeviceEvent(MultiDeviceEventItem event) {
        if (groupType == GROUP_TYPE.VOLUME_GROUP) {
            if (event.getType().equals("volume type")) {
                if (seekTracking) return;
                if (System.currentTimeMillis() - lastUpdateTime < 5000) {
                    return;
                }
                refreshVolumes(null);
            } else if (event.getType().equals("channel type")) {
                refreshChannels();
            }
        }
    }

    /**
     * Chooses the dialog's mode and must be set before show.
     */
    public enum GROUP_TYPE {
        ADD_GROUP,
        SETTING_GROUP,
        VOLUME_GROUP
    }

    /**
     * Used only in SETTING_GROUP when a row is tapped.
     */
    public DlgOperateGroupDevice setDeviceSelectListener(DeviceSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceItem item);
    }

    /**
     * Called with "ok" when the bottom button is tapped, just before dismissal.
     */
    public interface OperateCallback {
        void onOperate(String response);
    }

    public DeviceSelectListener listener = null;

    public DlgOperateGroupDevice setOperateCallback(OperateCallback callback) {
        this.callback = callback;
        return this;
    }

    private OperateCallback callback = null;
}
