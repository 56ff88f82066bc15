/*
 * Renders a device and its group members as rows inside a device list item, and runs the dialog
 * flow that forms a multiroom group around a master device. showGroupDevices inflates one row per
 * device, with title, battery and update icon, and wires the group button. The button opens
 * DlgOperateGroupDevice, whose callback calls startGrouping. startGrouping then uses
 * MultiroomManager, a batch join through LPMultiroomManager, or a per-device path that computes
 * two device lists and polls until they settle. Static fields hold the context, handler, open
 * dialog and a room-mode flag, so the context from the latest showGroupDevices call is the one
 * every later dialog, activity start and toast uses.
 */
package com.galsaza.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentalia.mrm.GroupDeviceHelper;
import com.zentalia.mrm.MultiroomManager;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.apcheck.ApChecker;
import com.galsaza.action.apcheck.ApCheckCallback;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.WifiConnector;
import com.galsaza.action.group.GroupCallback;
import com.galsaza.action.group.LPMultiroomManager;
import com.galsaza.action.version.FirmwareVersionFormatter;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.dlg.DlgOperateGroupDevice;
import com.galsaza.view.pagesdevconfig.DeviceConnectAPActivity;
import com.galsaza.view.pagesdevconfig.DeviceUpgradeActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentRT;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GroupDeviceUtils {
    /**
     * Set by each showGroupDevices call and read later by dialogs, activity starts and loading
     * toggles, which cast it to Activity.
     */
    private static Context context = null;
    /**
     * Created when the class loads, so it posts to the Looper of the thread that first touches
     * this class.
     */
    private static Handler handler = new Handler();
    /**
     * The dialog most recently opened by showGroupDialog; startGrouping reads its master, checked
     * and full device lists.
     */
    private static DlgOperateGroupDevice groupDialog = null;
    /**
     * Set true when a device from the add list is sent removeSlave, and false when a PSK arrives
     * for a joining device; the poller chooses between the single-room and multi-room success
     * toast from whichever value it holds at the end.
     */
    private static boolean singleRoomMode = false;

    /**
     * Fills holder.deviceInfoLayout with one row for the device, followed by one row for each
     * member. Bottom padding is width_20 when members exist and width_5 otherwise. Returns early,
     * without clearing the layout, when the context, the layout or the device is null.
     */
    public static void showGroupDevices(Context context, DeviceListAdapter2.ViewHolder holder, DeviceItem device, DeviceItem parentDevice, int index) {
        GroupDeviceUtils.context = context;
        if (GroupDeviceUtils.context == null || holder.deviceInfoLayout == null) {
            return;
        }

        if (device == null) {
            return;
        }

        holder.deviceInfoLayout.removeAllViews();
        List<DeviceItem> childDevices = new ArrayList<>();
        childDevices.add(device);

        List<DeviceItem> members = new ArrayList<>();
        // Config chooses where members come from: the multiroom helper, related devices looked up
        // by devStatus.uuid, or group devices looked up by the device uuid.
        if (AppConfig.useMultiroomManager) {
            members = GroupDeviceHelper.instance.findGroupMembers(device);
        } else {
            members = AppConfig.useRelatedLookup
                    ? SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid)
                    : SlaveDeviceManager.getInstance().getGroupDevices(device.uuid);
        }

        if (members != null && members.size() > 0) {
            for (DeviceItem member : members) {
                childDevices.add(member);
            }

            if (holder.rootLayout != null) {
                holder.rootLayout.setPadding(0,
                    (int) WAApplication.appResources.getDimension(R.dimen.width_10),
                    0,
                    (int) WAApplication.appResources.getDimension(R.dimen.width_20)
                );
            }
        } else {
            if (holder.rootLayout != null) {
                holder.rootLayout.setPadding(0,
                    (int) WAApplication.appResources.getDimension(R.dimen.width_10),
                    0,
                    (int) WAApplication.appResources.getDimension(R.dimen.width_5)
                );
            }
        }

        for (DeviceItem item : childDevices) {
            View deviceView = LayoutInflater.from(GroupDeviceUtils.context).inflate(R.layout.item_devicelist_deviceinfo, null);
            setDeviceTitle(deviceView, item);
            setupBatteryIndicator(deviceView, item);
            setupUpdateIcon(deviceView, item);

            if (holder.deviceInfoLayout != null) {
                holder.deviceInfoLayout.addView(deviceView);
            }
        }

        setupAddGroupClick(holder, device);
    }

    /**
     * Replaces the group text's click listener, so a tap opens the add-group dialog for this row's
     * device; nothing is wired when the text view is missing.
     */
    private static void setupAddGroupClick(DeviceListAdapter2.ViewHolder holder, DeviceItem device) {
        if (holder.groupDeviceText == null) {
            return;
        }

        holder.groupDeviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupDialog(device);
            }
        });
    }

    /**
     * Builds a new dialog each time and stores it in groupDialog, replacing any earlier reference.
     * Choosing an operation calls startGrouping, which reads its device lists back from this
     * dialog.
     */
    private static void showGroupDialog(DeviceItem device) {
        groupDialog = null;
        groupDialog = new DlgOperateGroupDevice(context);

        groupDialog.initDialog()
                .setCancelable(true)
                .setCanceledOnTouchOutside(true)
                .setTitle(SkinStrings.get("No Music Select"))
                .setSubTitle(SkinStrings.get("To play synchronized"))
                .setCancelText(SkinStrings.get("devicelist_Done"))
                .setDevice(device)
                .setGroupType(DlgOperateGroupDevice.GROUP_TYPE.ADD_GROUP)
                .setOperateCallback(new DlgOperateGroupDevice.OperateCallback() {
                    @Override
                    public void onOperate(String s) {
                        startGrouping();
                    }
                })
                .show();
    }

    /**
     * With the multiroom manager, the loading dialog stays up until formGroup reports finished.
     * The other two paths rely on a fixed-delay hide.
     */
    private static void startGrouping() {
        if (AppConfig.useMultiroomManager) {
            WAApplication.instance.toggleLoadingDialog((Activity) context, true, "Waiting...");
            MultiroomManager.INSTANCE.formGroup(groupDialog.getDevice(), groupDialog.getCheckedDevices(), new MultiroomManager.GroupListener() {
                @Override
                public void onFinished() {
                    WAApplication.instance.toggleLoadingDialog((Activity) context, false, "");
                }
            });
        } else {
            LogHelper.appLogger.log("ACME-UI", "开始加组++");
            List<DeviceItem> allDevices = groupDialog.getAllDevices();
            // The loading dialog is hidden after 20 s with related lookup and 35 s otherwise,
            // whether or not grouping has finished.
            int timeout = AppConfig.useRelatedLookup ? 20000 : 35000;

            WAApplication.instance.toggleLoadingDialog((Activity) context, true, "Waiting...");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog((Activity) context, false, "");
                }
            }, timeout);

            if (AppConfig.useBatchJoin) {
                addGroupViaManager(allDevices);
            } else {
                singleRoomMode = false;
                DeviceItem parentDevice = groupDialog.getDevice();
                List<DeviceItem> selectedDevices = groupDialog.getCheckedDevices();
                List<DeviceItem> allChildDevices = new ArrayList<>();
                List<DeviceItem> groupDevices = new ArrayList<>();
                List<DeviceItem> addDevices = findDevicesToAdd(parentDevice, selectedDevices);
                List<DeviceItem> removeDevices = findDevicesToRemove(parentDevice, selectedDevices);

                // When both lists are empty nothing would change, so the loading dialog is hidden
                // and no join or polling starts.
                if ((addDevices == null || addDevices.size() == 0) && (removeDevices == null || removeDevices.size() == 0)) {
                    WAApplication.instance.toggleLoadingDialog((Activity) context, false, "");
                    return;
                }

                runMultiroomJoin(parentDevice, addDevices, removeDevices);
            }
        }
    }

    /**
     * Returns the master's current group members that were not selected, matched by uuid;
     * runMultiroomJoin detaches these with removeSlave. With no group it returns an empty list,
     * and with no selection it returns the getGroupDevices list itself. Example: group {A,B} and
     * selection {B,C} give [A].
     */
    private static List<DeviceItem> findDevicesToAdd(DeviceItem parentDevice, List<DeviceItem> selectedDevices) {
        List<DeviceItem> addList = new ArrayList<>();
        List<DeviceItem> currentGroup = SlaveDeviceManager.getInstance().getGroupDevices(parentDevice.uuid);

        if (currentGroup == null) {
            return addList;
        }

        boolean isAlreadyInGroup;

        if (selectedDevices == null || selectedDevices.size() == 0) {
            return currentGroup;
        }

        for (DeviceItem current : currentGroup) {
            isAlreadyInGroup = false;
            for (DeviceItem selected : selectedDevices) {
                if (TextUtils.equals(current.uuid, selected.uuid)) {
                    isAlreadyInGroup = true;
                    break;
                }
            }

            if (!isAlreadyInGroup) {
                addList.add(current);
            }
        }

        return addList;
    }

    /**
     * Returns an empty list when nothing is selected, and a null current group makes every
     * selected device other than the master count as missing. Example: group {A,B} and selection
     * {B,C,master} give [C], which runMultiroomJoin then connects to the master.
     */
    private static List<DeviceItem> findDevicesToRemove(DeviceItem parentDevice, List<DeviceItem> selectedDevices) {
        List<DeviceItem> removeList = new ArrayList<>();
        List<DeviceItem> currentGroup = SlaveDeviceManager.getInstance().getGroupDevices(parentDevice.uuid);
        boolean isInGroup;

        if (selectedDevices == null || selectedDevices.size() == 0) {
            return removeList;
        }

        // Selected devices that are not yet in the master's group, master itself excluded
        for (DeviceItem selected : selectedDevices) {
            isInGroup = false;
            if (currentGroup != null) {
                for (DeviceItem current : currentGroup) {
                    if (TextUtils.equals(current.uuid, selected.uuid)) {
                        isInGroup = true;
                        break;
                    }
                }
            }

            if (TextUtils.equals(selected.uuid, parentDevice.uuid)) continue;
            if (!isInGroup) {
                removeList.add(selected);
            }
        }

        return removeList;
    }

    /**
     * Detaches each device in addList and joins each device in removeList to the master using the
     * master's PSK. It then polls every 3 s, dropping entries from both lists as they settle,
     * until both lists are empty or 45 s pass. Both lists are shrunk in place by the poller.
     */
    private static void runMultiroomJoin(final DeviceItem master, final List<DeviceItem> addList, final List<DeviceItem> removeList) {
        // Captured before polling empties removeList, so it still records that devices were being
        // joined; on success it triggers the delayed notifyFinished.
        final boolean needRemove = removeList != null && removeList.size() > 0;
        List<DeviceItem> allChildren = SlaveDeviceManager.getInstance().getGroupDevices(master.uuid);
        // True when nothing is being joined and every current member is being detached, for
        // example a group of 2 with an addList of 2; on success it triggers requestLog for the
        // master.
        final boolean isAllInGroup = (removeList == null || removeList.size() == 0) &&
                addList != null && allChildren != null && addList.size() == allChildren.size();

        if (!addList.isEmpty()) {
            for (int i = 0; i < addList.size(); i++) {
                DeviceItem slave = addList.get(i);

                // Set inside the loop, so it becomes true only when at least one device is
                // detached.
                singleRoomMode = true;
                DeviceAction.removeSlave(master, slave.IP, null);
            }
        }

        if (!removeList.isEmpty()) {
            for (int i = 0; i < removeList.size(); i++) {
                final DeviceItem device = removeList.get(i);
                // onError only logs. That device stays in removeList until the 45 s timeout
                // ends the wait.
                DeviceAction.fetchPsk(master, new DeviceAction.PskCallback() {
                    @Override
                    public void onPskReceived(String psk, String ssid) {
                        master.devStatus.psk = psk;
                        singleRoomMode = false;
                        // A device whose pendSlave is "slave" joins through the device found by
                        // its Router uuid and is skipped when that device is not found; any other
                        // device goes through connectMasterAp.
                        if (device.pendSlave.equals("slave")) {
                            DeviceItem slave = UpnpDeviceManager.getInstance().findDeviceByUuid(device.Router);
                            if (slave != null) {
                                WifiConnector.connectMultiroomAp(device, slave, master);
                            }
                        } else {
                            WifiConnector.connectMasterAp(device, master);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogHelper.appLogger.log("ACME-UI", "fetchPsk failed for " + device.uuid + ": " + (e == null ? "" : e.getLocalizedMessage()));
                    }
                });
            }
        }

        // The 45 s limit is measured from after all removeSlave and fetchPsk requests have been
        // sent.
        final long currentTimeMillis = System.currentTimeMillis();
        // The Timer runs the polling task on its own background thread, not the main thread;
        // delayed follow-up work is posted to the static handler.
        final Timer timer = new Timer();
        String tipText = SkinStrings.get("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog((Activity) context, true, tipText);
        // Poll every 3 s until both lists are settled or 45 s have passed
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout check comes first, so a device that settles after 45 s still ends as
                // a timeout, with currentDevice cleared and a refresh notified.
                if (System.currentTimeMillis() - currentTimeMillis > 45 * 1000) {
                    FragMenuContentRT.groupOperating = false;

                    WAApplication.instance.toggleLoadingDialog((Activity) context, false, null);
                    WAApplication.instance.showToast((Activity) context, true, SkinStrings.get("devicelist_Multi_room_mode_timed_out__refresh_system"));
                    timer.cancel();
                    WAApplication.instance.currentDevice = null;
                    RightFragObservable.getInstance().notifyRefresh();
                } else if (addList.isEmpty() && removeList.isEmpty()) {
                    FragMenuContentRT.groupOperating = false;

                    WAApplication.instance.toggleLoadingDialog((Activity) context, false, null);
                    if (singleRoomMode) {
                        WAApplication.instance.showToast((Activity) context, true, SkinStrings.get("devicelist_Single_room_mode_successful"));
                    } else {
                        WAApplication.instance.showToast((Activity) context, true, SkinStrings.get("devicelist_Multi_room_mode_successful"));
                    }

                    timer.cancel();
                    // notifyFinished is sent 200 ms later, and only when devices were joined.
                    if (needRemove) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.currentDevice = null;
                                RightFragObservable.getInstance().notifyFinished();
                            }
                        }, 200);
                    }

                    if (isAllInGroup) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DeviceActions.requestLog(master, null);
                            }
                        });
                    }
                } else {
                    int i = 0;
                    if (!addList.isEmpty()) {
                        // Walks backwards so that removing by index does not skip the next entry;
                        // a detached device counts as settled once UpnpDeviceManager finds it by
                        // uuid.
                        for (i = addList.size() - 1; i >= 0; i--) {
                            DeviceItem child = UpnpDeviceManager.getInstance().findDeviceByUuid(addList.get(i).uuid);
                            if (child != null) {
                                addList.remove(i);
                            }
                        }
                    }

                    if (!removeList.isEmpty()) {
                        for (i = removeList.size() - 1; i >= 0; i--) {
                            DeviceItem child = SlaveDeviceManager.getInstance().getDeviceByUuid(removeList.get(i).uuid);
                            // A joined device counts as settled once the slave manager lists it
                            // with a Router equal to the master's uuid.
                            if (child != null && child.Router.equals(master.uuid)) {
                                removeList.remove(i);
                            }
                        }
                    }
                }
            }
        }, 3000, 3000);
    }

    /**
     * Sends all of the dialog's devices to LPMultiroomManager in one call. On success it hides the
     * loading dialog, then 200 ms later clears currentDevice and notifies finish. On error it only
     * hides the loading dialog and logs.
     */
    private static void addGroupViaManager(List<DeviceItem> devices) {
        LPMultiroomManager.getInstance().deviceMultiroomWithDeviceList(devices, new GroupCallback() {
            @Override
            public void onSuccess(String message) {
                WAApplication.instance.toggleLoadingDialog((Activity) context, false, "");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.currentDevice = null;
                        RightFragObservable.getInstance().notifyFinished();
                    }
                }, 200);

                LogHelper.appLogger.log("ACME-UI", "开始加组 addGroup Success: " + message);
            }

            @Override
            public void onError(Exception exception) {
                WAApplication.instance.toggleLoadingDialog((Activity) context, false, "");
                LogHelper.appLogger.log("ACME-UI", "开始加组 addGroup Failed: " + exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Uses ssidName when Name is blank. Otherwise a non-empty name stored in
     * FragMenuContentRT.deviceNameMap for the uuid takes precedence over Name.
     */
    private static void setDeviceTitle(View holder, DeviceItem device) {
        TextView nameText = (TextView) holder.findViewById(R.id.drag_handle_title);
        if (nameText != null) {
            if (StringUtils.isBlank(device.Name)) {
                nameText.setText(device.ssidName);
            } else {
                String deviceName = FragMenuContentRT.deviceNameMap.get(device.uuid);
                if (TextUtils.isEmpty(deviceName)) {
                    nameText.setText(device.Name);
                } else {
                    nameText.setText(deviceName);
                }
            }
        }
    }

    /**
     * A tap first tries the firmware-error dialog, and only when that does not apply tries the
     * upgrade dialog.
     */
    private static void setupUpdateIcon(View holder, DeviceItem device) {
        ImageView updateIcon = (ImageView) holder.findViewById(R.id.vdev_update_new);
        if (updateIcon == null) {
            return;
        }

        updateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showFirmwareErrorDialog(device)) {
                    return;
                }
                if (showUpgradeDialog(device)) {

                }
            }
        });

        // The icon shows for a backup build whatever the update flag says; otherwise it shows only
        // when getVerUpdateFlag returns 1.
        if (device.devStatus.isBuildBackup()) {
            updateIcon.setImageResource(R.drawable.device_update);
            updateIcon.setVisibility(View.VISIBLE);
        } else {
            updateIcon.setImageResource(R.drawable.device_update);
            int updateFlag = device.devInfoExt.getVerUpdateFlag();
            if (updateFlag == 1) {
                updateIcon.setVisibility(View.VISIBLE);
            } else {
                updateIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without showing anything unless the update flag is 1. Confirm marks the cancel
     * click, starts the firmware updater, keeps the multicast lock and opens
     * DeviceUpgradeActivity; cancel only marks the cancel click.
     */
    private static boolean showUpgradeDialog(final DeviceItem device) {
        if (device != null && device.devInfoExt.getVerUpdateFlag() == 1) {
            WAApplication.instance.selectedDevice = device;

            final ActionDialog upgradeDialog = new ActionDialog(context);
            upgradeDialog.setButtons(SkinStrings.get("devicelist_Not_now"), SkinStrings.get("devicelist_Upgrade"));
            String MCU_Ver_New = device.devStatus.mcu_ver_new;
            // An empty or "0" new MCU version falls back to the current one. The message is the
            // formatted NewVer plus "." and that MCU version, or the formatted NewVer alone when
            // the version is blank.
            if (TextUtils.isEmpty(MCU_Ver_New) || MCU_Ver_New.equals("0")) {
                MCU_Ver_New = device.devStatus.mcu_ver;
            }

            upgradeDialog.setMessage(SkinStrings.get("devicelist_Find_new_version") + "  " + FirmwareVersionFormatter.format(device.devStatus.NewVer) + (StringUtils.isBlank(MCU_Ver_New) ? "" : "." + MCU_Ver_New));
            String deviceName = device.Name;
            upgradeDialog.setTitle(StringUtils.isBlank(deviceName) ? device.ssidName : deviceName);
            upgradeDialog.setListener(new ActionDialog.ActionDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    upgradeDialog.dismiss();
                    device.devStatus.setCancelClick(true);
                    FirmwareUpdateWithApp.FirmwareUpdater.start(device);
                    WAApplication.keepMulticastLock = true;
                    Intent it = new Intent(context, DeviceUpgradeActivity.class);
                    context.startActivity(it);
                }

                @Override
                public void onCancel(Dialog dialog) {
                    upgradeDialog.dismiss();
                    device.devStatus.setCancelClick(true);
                }
            });

            upgradeDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Shows the error dialog and returns true only for a backup build. On confirm, ApChecker's
     * result decides: true marks updating, starts the updater and opens the upgrade screen; false
     * opens DeviceConnectAPActivity with CLEAR_TOP.
     */
    private static boolean showFirmwareErrorDialog(final DeviceItem device) {
        if (device != null && device.devStatus.isBuildBackup()) {
            ActionDialog upgradeDialog = new ActionDialog(context);
            context.getResources();
            String message = SkinStrings.get("devicelist_Firmware_occurs_error__please_upgrade");

            upgradeDialog.setMessage(message);

            upgradeDialog.setCancelOnBack(true);
            upgradeDialog.setCancelOnOutside(true);
            upgradeDialog.setListener(new ActionDialog.ActionDialogListener() {
                @Override
                public void onConfirm(Dialog dialog) {
                    dialog.dismiss();
                    ApChecker.checkAp(context, device, new ApCheckCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (device != null) {
                                if (result) {
                                    WAApplication.instance.selectedDevice = device;
                                    FirmwareUpdateWithApp.FirmwareUpdateState.isUpdating = true;
                                    FirmwareUpdateWithApp.FirmwareUpdater.start(device);
                                    WAApplication.keepMulticastLock = true;
                                    Intent it1 = new Intent(context, DeviceUpgradeActivity.class);
                                    context.startActivity(it1);
                                } else {
                                    WAApplication.instance.selectedDevice = device;
                                    Intent intent = new Intent(context, DeviceConnectAPActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onCancel(Dialog dialog) {
                    dialog.dismiss();
                }
            });

            upgradeDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Hides both views when the battery percent is 0 or less. Otherwise it shows text such as
     * "75%" and a bitmap built by BatteryIconUtils, centered without scaling.
     */
    private static void setupBatteryIndicator(View holder, DeviceItem device) {
        ImageView batteryIcon = (ImageView) holder.findViewById(R.id.vbattery);
        TextView percentText = (TextView) holder.findViewById(R.id.vpercent);
        if (device.devInfoExt.getBatteryPercent() <= 0) {
            batteryIcon.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            return;
        }

        batteryIcon.setVisibility(View.VISIBLE);
        percentText.setVisibility(View.VISIBLE);

        percentText.setText(device.devInfoExt.getBatteryPercent() + "%");

        batteryIcon.measure(0, 0);
        batteryIcon.setScaleType(ImageView.ScaleType.CENTER);
        batteryIcon.setImageBitmap(BatteryIconUtils.build(context, device));
    }
}
