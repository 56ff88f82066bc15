/*
 * Builds and breaks up multiroom groups. The public entry points choose a master from the given
 * devices and sort the rest into devices to join and devices to release. They then send one join
 * or leave request per device through ApiCallbacks. A background thread confirms each accepted
 * request by polling the device's properties once a second for up to GROUP_TIMEOUT. The current
 * join batch and leave batch are tracked in instance counters on the one shared instance; each
 * batch resets them, so the caller's GroupCallback gets success once every device has succeeded,
 * or an error at the first failure. Devices that join or leave move between SlaveDeviceManager and
 * UpnpDeviceManager, and their group, master_uuid, Router and pendSlave fields are rewritten.
 */
package com.galsaza.action.group;

import android.text.TextUtils;

import com.galsaza.action.log.LogHelper;
import com.galsaza.action.ota2.device.DevicePropertyPoller;
import com.galsaza.model.DeviceInfoParam;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.ResultCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LPMultiroomManager implements Serializable {

    private static final String TAG = "LPMultiroomManager";

    private String version = "1.0.0";
    /**
     * This instance is created eagerly, and the private constructor leaves getInstance as the only
     * way in, so every caller shares the batch counters below.
     */
    private static final LPMultiroomManager instance = new LPMultiroomManager();

    /**
     * Number of join requests in the current batch, set by privateAddGroupDevices.
     */
    private int joinGroupCount = 0;
    /**
     * Join results received so far, successes and failures alike; the batch is complete when this
     * reaches joinGroupCount.
     */
    private int joinGroupIndex = 0;
    /**
     * Set by the first join failure of a batch, so that later results in that batch are only
     * logged.
     */
    private boolean isJoinGroupFailed = false;

    public String getVersion() {
        return version;
    }

    private LPMultiroomManager() {

    }

    public static LPMultiroomManager getInstance() {
        return instance;
    }

    /**
     *
     * @param availableDevices --- 设备配置的所有设备
     * @param masterDevices  --- 当前要配置的主设备
     * @param callback --- 建组、解组成功回调
     */
    public void deviceMultiroomWithSlaveDeviceList(List<DeviceItem> availableDevices, final DeviceItem masterDevices, final GroupCallback callback) {
        // The given list is released as it is, without the bChecked filter; a null or empty list
        // ends in onError("slave devices empty").
        if (masterDevices == null) { // 当主设备为 null - 直接解组所有的副设备
            privateLeaveSlaveDevice(availableDevices, callback);
            return;
        }

        // Every device in availableDevices, unfiltered, is sent a join request naming
        // masterDevices as the master.
        privateAddGroupDevices(masterDevices, availableDevices, callback);

    }

    /**
     * Returns a new list of the devices whose devStatus.bChecked is set, in their original order;
     * null or empty input gives an empty list.
     */
    private List<DeviceItem> getCheckedDevices(List<DeviceItem> all) {
        List<DeviceItem> list = new ArrayList<>();
        if (all == null || all.size() == 0) {
            return list;
        }
        for (DeviceItem device : all) {
            if (device.devStatus.bChecked) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * 建组 或者 解组
     * @param availableDevices --- 已回连且统一路由器设备
     * @param callback --- 建组、解组成功回调
     */
    public void deviceMultiroomWithDeviceList(final List<DeviceItem> availableDevices, final GroupCallback callback) {
        // A null or empty input is reported as an error rather than treated as nothing to do.
        if (availableDevices == null || availableDevices.size() == 0) {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 没有传入设备");
            if (callback != null) {
                callback.onError(new Exception("no select device"));
            }
            return;
        }

        // 剔除未选择的设备
        List<DeviceItem> availableDevicesFinal = getCheckedDevices(availableDevices);

        // When no device is checked, no device joins; instead the group members of every listed
        // master are released. If no listed device is a master with members, unSelectDevices stays
        // empty and privateLeaveSlaveDevice reports onError.
        if (availableDevicesFinal == null || availableDevicesFinal.size() == 0) {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 没有选择加组的设备");
            // 循环判断 进行解组操作
            List<DeviceItem> unSelectDevices = new ArrayList<>();
            for (DeviceItem device : availableDevices) {
                if (device.pendSlave.equals("master")) {
                    // Passing null as the selection makes privateGetUnSelectSlaveDevices return
                    // the master's whole member list, or null when it has no members.
                    List<DeviceItem> masterSlaves = privateGetUnSelectSlaveDevices(device, null);
                    if (masterSlaves != null) {
                        unSelectDevices.addAll(masterSlaves);
                    }
                }
            }
            privateLeaveSlaveDevice(unSelectDevices, callback);
            return;
        }

        // 返回曾加组配置
        int devicesCount = availableDevicesFinal.size();
        // One GroupConfig is built per checked device; index records the device's position in
        // availableDevicesFinal so it can be found again after sorting.
        List<GroupConfig> groupConfigs = new ArrayList<>();
        for (int i = 0; i < devicesCount; i++) {
            DeviceItem device = availableDevicesFinal.get(i);

            GroupConfig groupConfig = new GroupConfig();
            groupConfig.hardware = device.devStatus.hardware;
            groupConfig.ssid = device.devStatus.ssid;

            // A device marked slave counts as having no members. For any other device, the count
            // is the size of SlaveDeviceManager's related-device list for its devStatus.uuid, or 0
            // when that list is null or empty.
            if (device.pendSlave.equals("slave")) { // 子设备
                groupConfig.slaveCount = 0;
            } else {
                List<DeviceItem> all = SlaveDeviceManager.getInstance().getRelatedDevices(device.devStatus.uuid);
                if (all == null || all.size() == 0) { // 没有副设备
                    groupConfig.slaveCount = 0;
                } else { // 有副设备
                    groupConfig.slaveCount = all.size();
                }
            }
            groupConfig.index = i;
            groupConfigs.add(groupConfig);
        }

        // 根据权重排序
        final int configCount = groupConfigs.size();
        // Insertion sort into orderdConfigs: devices whose hardware is neither A28 nor A31 come
        // first, then A28/A31 devices. Each part is in descending slaveCount, and equal counts
        // keep their input order.
        List<GroupConfig> orderdConfigs = new ArrayList<>();

        for (int i = 0; i < configCount; i++) {
            GroupConfig tempConfig = groupConfigs.get(i);
            boolean isAdd = false;
            int newConfigCount = orderdConfigs.size();
            for (int j = 0; j < newConfigCount; j++) {
                GroupConfig tt = orderdConfigs.get(j);
                // 比较权重 - 先判断是否优秀经典
                if (TextUtils.equals(tempConfig.hardware, "A28") || TextUtils.equals(tempConfig.hardware, "A31")) {
                    // An A28/A31 entry only moves ahead of another A28/A31 entry with fewer
                    // members. It never passes an entry with other hardware, so A28/A31 devices
                    // collect at the tail.
                    if (TextUtils.equals(tt.hardware, "A28") || TextUtils.equals(tt.hardware, "A31")) {
                        if (tempConfig.slaveCount > tt.slaveCount) {
                            orderdConfigs.add(j,tempConfig);
                            isAdd = true;
                            break;
                        }
                    }
                } else {
                    // An entry with other hardware is placed before the first A28/A31 entry, or
                    // before the first other-hardware entry with strictly fewer members, whichever
                    // comes first.
                    if (TextUtils.equals(tt.hardware, "A28") || TextUtils.equals(tt.hardware, "A31")) {
                        orderdConfigs.add(j,tempConfig);
                        isAdd = true;
                        break;
                    } else {
                        if (tempConfig.slaveCount > tt.slaveCount) {
                            orderdConfigs.add(j,tempConfig);
                            isAdd = true;
                            break;
                        }
                    }
                }
            }
            // No earlier slot matched, so the entry goes last; this also covers the first entry,
            // when orderdConfigs is still empty.
            if (!isAdd) {
                orderdConfigs.add(tempConfig);
            }
        }

        // Picks the master: the first sorted entry, replaced only by a later non-A28/A31 entry
        // with strictly more members. Example: inputs (A31, 2 members, index 0), (H, 0, index 1)
        // and (G, 1, index 2) sort to G/1, H/0, A31/2. G is taken first, H has fewer members, and
        // A31's larger count is skipped because of its hardware, so index 2 is chosen.
        int selectDeviceIndex = -1;
        int tempSlaveCount = 0;
        for (int i = 0 ; i < orderdConfigs.size(); i++) {
            GroupConfig config = orderdConfigs.get(i);
            int slaveCount = config.slaveCount;

            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 每项组网配置参数 名称: "+config.ssid+", index: "+config.index+", slave count: "+slaveCount);

            if (i == 0) {
                selectDeviceIndex = config.index;
                tempSlaveCount = slaveCount;
            } else {
                if (tempSlaveCount < slaveCount) {
                    if (!TextUtils.equals(config.hardware, "A28") && !TextUtils.equals(config.hardware, "A31")) {
                        selectDeviceIndex = config.index;
                        tempSlaveCount = slaveCount;
                    }
                }
            }
        }

        // The chosen index must address availableDevicesFinal; otherwise the caller gets error
        // -1003 and no request is sent.
        if (selectDeviceIndex < 0 || selectDeviceIndex >= availableDevicesFinal.size()) {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 选择设备异常.");
            if (callback != null) {
                callback.onError(new Exception("other errors -1003"));
            }
            return;
        }

        final DeviceItem tmpMultirootDevice = availableDevicesFinal.get(selectDeviceIndex);
        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 最终选择的主设备名称: "+tmpMultirootDevice.devStatus.ssid);

        // A chosen device that is already a master keeps its group, and only its membership is
        // adjusted. Any other chosen device must first leave its current group before other
        // devices can join it.
        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 开始加解组操作+++");
        // 判断是否为主 - 进行操作
        if (tmpMultirootDevice.pendSlave.equals("master")) {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 当前设备是主设备: "+tmpMultirootDevice.ssidName);
            privateOperateMasterDevice(tmpMultirootDevice, availableDevicesFinal, callback);
        } else {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 当前设备是子设备，先解组: "+tmpMultirootDevice.ssidName);
            privateOperateSlaveDevice(tmpMultirootDevice, availableDevicesFinal, callback);
        }


    }

    // 非主设备操作
    private void privateOperateSlaveDevice(final DeviceItem masterDevice, final List<DeviceItem> availableDevices, final GroupCallback callback) {

        // 设备分两类 master and master's devices

        final int devicesCount = availableDevices.size();
        // Every other selected device, matched by uuid, is queued to join the new master after the
        // master has left its old group.
        final List<DeviceItem> newDeviceList = new ArrayList<>();
        for (int i = 0; i < devicesCount; i++) {
            DeviceItem deviceItem = availableDevices.get(i);
            if (!masterDevice.uuid.equals(deviceItem.uuid)) {
                newDeviceList.add(availableDevices.get(i));
            }
        }

        deviceLeaveGroup(masterDevice, new GroupCallback() {
            @Override
            public void onSuccess(String s) {
                LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 当前设备是子设备，解组成功: "+masterDevice.devStatus.ssid);
                // After a confirmed leave, the device is recorded as standalone and moved from
                // SlaveDeviceManager to UpnpDeviceManager. This has to happen before
                // privateAddGroupDevices, because deviceJoinGroup refuses a target whose
                // devStatus.group is above 0.
                masterDevice.devStatus.group = 0;
                masterDevice.Router = "";
                masterDevice.devStatus.master_uuid = "";
                masterDevice.pendSlave = "master";
                // 加入到 upnp 设备列表
                SlaveDeviceManager.getInstance().removeDevice(masterDevice.uuid);
                UpnpDeviceManager.getInstance().addDeviceByUuid(masterDevice.uuid, masterDevice);

                // 向新设备加组
                if (newDeviceList.size() == 0) { // 没有需要加组的设备
                    // If the new master was the only selected device, leaving its old group is the
                    // whole job and is reported as success.
                    if (callback != null) {
                        callback.onSuccess("add group devices is empty");
                    }
                    return;
                }
                privateAddGroupDevices(masterDevice, newDeviceList, callback);
            }

            @Override
            public void onError(Exception error) {
                LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 当前设备是子设备，解组失败: "+masterDevice.ssidName + " failed: "+error.getLocalizedMessage());
                if (callback != null) {
                    // A failed leave ends the whole operation with error -1000, and no join is
                    // attempted.
                    callback.onError(new Exception("slave device change master failed -1000. " + error.getLocalizedMessage()));
                }
            }
        });
    }

    // 主设备操作
    private void privateOperateMasterDevice(final DeviceItem masterDevice, final List<DeviceItem> manualSelectedDevices, final GroupCallback callback) {

        // 1、进行分类 新加组设备 和要删除设备
        final int devicesCount = manualSelectedDevices.size();
        // New joiners are other masters, plus devices whose master_uuid differs from this master's
        // devStatus.uuid. deleteDeviceList collects the devices already under this master, which
        // are the ones to keep; it is passed as the selection below.
        List<DeviceItem> newDeviceList = new ArrayList<>();
        List<DeviceItem> deleteDeviceList = new ArrayList<>();

        for (int i = 0; i < devicesCount; i++) {
            DeviceItem deviceItem = manualSelectedDevices.get(i);
            // 跳过主设备本身
            if (deviceItem.uuid.equals(masterDevice.uuid)) {
                continue;
            }

            if (!deviceItem.pendSlave.equals("master")) { // 新加入的设备
                if (!deviceItem.devStatus.master_uuid.equals(masterDevice.devStatus.uuid)) { //未加入此主设备 - 当前遍历的设备属于新添加的设备
                    newDeviceList.add(deviceItem);
                } else { // 已加入此主设备
                    deleteDeviceList.add(deviceItem);
                }
            } else { // 新添加的主设备
                newDeviceList.add(deviceItem);
            }
        }

        // Current group members that are missing from deleteDeviceList, matched by uuid, were left
        // out of the selection and are released.
        List<DeviceItem> removeDevices = privateGetUnSelectSlaveDevices(masterDevice, deleteDeviceList);

        if (removeDevices != null && removeDevices.size() > 0) {
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 有设备开始需要解组--");
            // Releases start with no callback and are not awaited. The join requests below go out
            // at once, and a failed release is never reported to the caller.
            privateLeaveSlaveDevice(removeDevices, null);
        }

        // When there are only removals, success is reported as soon as the releases have started,
        // not when they finish.
        if (newDeviceList.size() == 0) { // 没有需要加组的设备
            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 当前要加组的设备为空");
            if (callback != null) {
                callback.onSuccess("add group devices is empty");
            }
            return;
        }

        privateAddGroupDevices(masterDevice, newDeviceList, callback);

    }

    /**
     * Returns the members of master's group, taken from SlaveDeviceManager.getGroupDevices by
     * uuid, that are absent from selectDevices. It returns null when the group has no members or
     * when the selection is the same size as the group, and the whole member list when the
     * selection is null or empty. Example: members A, B and C with selection A and C gives B.
     */
    private List<DeviceItem> privateGetUnSelectSlaveDevices(DeviceItem master, List<DeviceItem> selectDevices) {
        List<DeviceItem> deleteDeviceList;

        List<DeviceItem> originalDevices = SlaveDeviceManager.getInstance().getGroupDevices(master.uuid);

        if (originalDevices == null || originalDevices.size() == 0) {
            return null;
        }

        int selectDevicesCount;

        if (selectDevices == null || selectDevices.size() == 0) {
            return originalDevices;
        } else {
            selectDevicesCount = selectDevices.size();
        }

        int originalDevicesCount = originalDevices.size();

        // Only the sizes are compared here: a selection as long as the member list means no
        // release, with no uuid check.
        if (selectDevicesCount == originalDevicesCount) { // 没有需要解组的设备
            return null;
        }

        deleteDeviceList = new ArrayList<>();
        // A nested scan by uuid; the result keeps the order of the member list.
        for (int i = 0; i < originalDevicesCount; i++) {
            DeviceItem deviceItem = originalDevices.get(i);
            boolean isExist = false;
            for (int j = 0; j < selectDevicesCount; j++) {
                DeviceItem manualSelectedDevice = selectDevices.get(j);
                if (deviceItem.uuid.equals(manualSelectedDevice.uuid)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                deleteDeviceList.add(deviceItem);
            }
        }

        return deleteDeviceList;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private actions

    /**
     * 按组加入设备
     * @param masterDevice --- 主设备
     * @param newDeviceList ---加入的副设备信息
     * @param callback
     */
    private void privateAddGroupDevices(final DeviceItem masterDevice, final List<DeviceItem> newDeviceList, final GroupCallback callback) {

        // A null or empty list is reported through onError("add group devices is empty").
        if (newDeviceList != null && newDeviceList.size() > 0) {
            // Batch state is reset on each call; every per-device callback below updates these
            // shared fields.
            joinGroupCount = newDeviceList.size();
            joinGroupIndex = 0;
            isJoinGroupFailed = false;
            for (int i = 0; i < joinGroupCount; i++) {
                DeviceItem deviceItem = newDeviceList.get(i);
                // All join requests go out in one pass without waiting, and their results may
                // arrive in any order.
                deviceJoinGroup(deviceItem, masterDevice, new GroupCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // Every result counts toward completion, success or failure, before the
                        // failure flag is checked.
                        joinGroupIndex++;

                        if (isJoinGroupFailed) {
                            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager deviceJoinGroup success isJoinGroupFailed : "+s);
                            return;
                        }

                        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager deviceJoinGroup success joinGroupIndex = "+joinGroupIndex + " , joinGroupCount= "+joinGroupCount);

                        // Only the result that brings the count to joinGroupCount, with no failure
                        // seen, reports success. Example: with three devices that all join, the
                        // first two results return here and the third calls callback.onSuccess.
                        if (joinGroupIndex < joinGroupCount) { // 未完成
                            return;
                        }

                        if (callback != null) {
                            callback.onSuccess(s);
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        joinGroupIndex++;

                        if (isJoinGroupFailed) {
                            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager deviceJoinGroup failed isJoinGroupFailed : "+error.getLocalizedMessage());
                            return;
                        }

                        // The first failure reports error -1001 at once, and no success follows
                        // it. Example: with three devices where the second fails, the first result
                        // returns at 1 of 3, the second reports the error, and the third sees the
                        // flag and only logs.
                        isJoinGroupFailed = true;

                        if (callback != null) {
                            callback.onError(new Exception("current device add group failed -1001." + error.getLocalizedMessage()));
                        }
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onError(new Exception("add group devices is empty"));
            }
        }
    }

    /**
     * Leave batch state, following the same pattern as the join counters: total requests, results
     * received so far, and whether a failure has been reported.
     */
    int leaveGroupCount = 0;
    int leaveGroupIndex = 0;
    boolean leaveGroupFailed = false;

    private void privateLeaveSlaveDevice(final List<DeviceItem> slaveDevices, final GroupCallback callback) {

        // 判断解组列表是否为空
        int deleteDeviceCount;
        // An empty release list is an error for the caller; this is how
        // deviceMultiroomWithDeviceList reports that nothing is selected and nothing is grouped.
        if (slaveDevices == null || slaveDevices.size() == 0) {
            if (callback != null) {
                callback.onError(new Exception("slave devices empty"));
            }
            return;
        } else {
            deleteDeviceCount = slaveDevices.size();
            leaveGroupCount = deleteDeviceCount;
            leaveGroupIndex = 0;
            leaveGroupFailed = false;
        }

        // 依次遍历 解组
        for (int i = 0; i < slaveDevices.size(); i++) {
            final DeviceItem device = slaveDevices.get(i);
            // Each device is told to leave on its own, and the requests run concurrently.
            deviceLeaveGroup(device, new GroupCallback() {
                @Override
                public void onSuccess(String s) {
                    leaveGroupIndex++;
                    LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager slaveDevice leave Group success: "+device.ssidName);

                    // After any leave has failed, later successes neither update the device's
                    // local state nor move it between managers.
                    if (leaveGroupFailed) {
                        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager deviceLeaveGroup success leaveGroupFailed : "+s);
                        return;
                    }
                    // Local bookkeeping for each device is updated as soon as its leave is
                    // confirmed, before the batch is complete.
                    device.devStatus.group = 0;
                    device.Router = "";
                    device.devStatus.master_uuid = "";
                    device.pendSlave = "master";

                    // 加入到 upnp 设备列表
                    SlaveDeviceManager.getInstance().removeDevice(device.uuid);
                    UpnpDeviceManager.getInstance().addDeviceByUuid(device.uuid, device);

                    // Only the result that completes the count reports success.
                    if (leaveGroupIndex < leaveGroupCount) { // 未完成
                        return;
                    }
                    if (callback != null) {
                        callback.onSuccess(s);
                    }
                }

                @Override
                public void onError(Exception error) {
                    leaveGroupIndex++;
                    LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager slaveDevice leave Group failed: "+device.ssidName);

                    if (leaveGroupFailed) {
                        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager slaveDevice leave Group failed leaveGroupFailed : "+error.getLocalizedMessage());
                        return;
                    }
                    // The first failure reports error -1002. The callback is null when
                    // privateOperateMasterDevice starts the releases, and then failures are only
                    // logged.
                    leaveGroupFailed = true;
                    if (callback != null) {
                        callback.onError(new Exception("leave group failed -1002. " + error.getLocalizedMessage()));
                    }
                }
            });
        }
    }

    /**
     * 加组
     *
     * @param source   --- 加组设备
     * @param target   --- 主设备
     * @param callback
     */
    private void deviceJoinGroup(final DeviceItem source, final DeviceItem target, final GroupCallback callback) {
        // These early errors call callback without a null check, so a non-null callback is
        // required here.
        if (source == null || target == null) {
            callback.onError(new Exception("source and target can not be null."));
            return;
        }

        // The target must be standalone: a target with no devStatus, or with group above 0, is
        // refused before any request is sent.
        if (target.devStatus == null || target.devStatus.group > 0) {
            callback.onError(new Exception("target can not be Master"));
            return;
        }

        DeviceInfoParam sourceParam = new DeviceInfoParam();
        sourceParam.IP = source.IP;
        sourceParam.security = source.devStatus.security;

        ApiCallbacks callbacks = ApiCallbacks.forDevice(source);
        // The command goes to the joining device, not to the master, and names the master by IP
        // and devStatus.uuid: the prefix, then "multiroom:JoinGroup:IP=<target IP>:uuid=<target
        // uuid>".
        String url = ApiCallbacks.getRequestPrefix(sourceParam) + "multiroom:JoinGroup:IP="+ target.IP +":uuid="+target.devStatus.uuid;
        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager masterDevice: " + target.ssidName + " slaveDevice: " + source.devStatus.ssid + "joinGroup url:" + url);
        callbacks.request(url, new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);

                // A null response is passed to onFailure, so it is reported like a request error.
                if (o == null) {
                    onFailure(new Exception("error response empty"));
                } else {

                    String str = target.devStatus.uuid;

                    // As soon as the request is accepted, and before polling confirms it, the
                    // source is marked as a slave of the target and moved from UpnpDeviceManager
                    // to SlaveDeviceManager. These changes stay in place if the confirmation later
                    // fails or times out.
                    source.devStatus.group = 1;
                    source.devStatus.master_uuid = str;
                    source.Router = source.devStatus.master_uuid;
                    source.pendSlave = "slave";

                    UpnpDeviceManager.getInstance().removeDevice(source.uuid);
                    SlaveDeviceManager.getInstance().addDevice(source.uuid, source);

                    // 检测加组结果
                    checkoutJoinResult(source, target, callback);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Polling limit in milliseconds: 10 * 1000 = 10,000 ms. The join and leave checks both use it.
     */
    private static long GROUP_TIMEOUT = 10 * 1000;

    /**
     * Confirms a join by polling source on a new thread. Polling stops when source shows group
     * above 0 and a master_uuid equal to the target's uuid, when a poll fails, or when
     * GROUP_TIMEOUT has passed.
     */
    private void checkoutJoinResult(final DeviceItem source, final DeviceItem target, final GroupCallback callback) {
        if (source == null || target == null) {
            callback.onError(new Exception("source and target can not be null."));
            return;
        } else {

            final long startTime = System.currentTimeMillis();
            checkThread = new Thread(new Runnable() {
                // Stop flag shared by the loop and the listener callbacks; volatile makes a
                // cleared flag visible to the loop thread.
                volatile boolean isRunning = true;

                @Override
                public void run() {

                    DeviceInfoParam sourceParam = new DeviceInfoParam();
                    sourceParam.IP = source.IP;
                    sourceParam.security = source.devStatus.security;

                    while (isRunning) {
                        // 超时时间 - 10s
                        long currentTime = System.currentTimeMillis();
                        // Elapsed time is checked before each request. At one request per second,
                        // about ten or eleven requests go out before the 10,000 ms limit ends the
                        // loop with a "time out" error.
                        if ((currentTime - startTime) > GROUP_TIMEOUT) { // 超时
                            LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager join group time out");
                            if (callback != null && isRunning) {
                                callback.onError(new Exception("time out"));
                            }
                            isRunning = false;
                            break;
                        }

                        // The property request is asynchronous and the loop does not wait for its
                        // answer. Earlier answers may therefore arrive after later requests have
                        // been sent, and isRunning decides which outcome is reported.
                        DevicePropertyPoller.getInstance().requestDeviceProperty(source, new DevicePropertyPoller.PropertyListener() {
                            @Override
                            public void onSuccess(DeviceProperty devProperty) {
                                // Each answer replaces source.devStatus as a whole, overwriting
                                // the group and master_uuid that deviceJoinGroup set in advance.
                                source.devStatus = devProperty;
                                LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager checkoutJoinResult:" + devProperty.toString() + " group: "
                                        + source.devStatus.group + "  source uuid: "
                                        + source.devStatus.uuid + " source Name: "
                                        + source.devStatus.ssid + "  target uuid: "
                                        + target.devStatus.uuid + " target Name: "
                                        + target.devStatus.ssid
                                );

                                // Success needs group above 0 and a master_uuid equal to the
                                // target's devStatus.uuid. An answer showing any other master
                                // leaves polling running.
                                if (source != null && source.devStatus.group > 0 && target.devStatus.uuid.equals(source.devStatus.master_uuid)) {

                                    // The device that UpnpDeviceManager holds under the same uuid,
                                    // if there is one, gets the same property object.
                                    DeviceItem dev = UpnpDeviceManager.getInstance().findDeviceByUuid(source.uuid);
                                    if (dev != null) {
                                        dev.devStatus = devProperty;
                                    }

                                    // 成功
                                    if (callback != null && isRunning) {
                                        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager 加组成功");
                                        callback.onSuccess("join group success");
                                        isRunning = false;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // One failed property request ends polling and reports its
                                // message; there is no retry.
                                if (callback != null && isRunning) {
                                    callback.onError(new Exception(throwable.getLocalizedMessage()));
                                }
                                isRunning = false;
                            }
                        });

                        try {
                            // Waits one second between requests; an interrupt only prints the
                            // stack trace, and the loop continues.
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                }
            });
            checkThread.start();
        }
    }


    /**
     * Holds the last polling thread started by either check; each new check replaces it.
     */
    Thread checkThread;

    private void deviceLeaveGroup(final DeviceItem device, final GroupCallback callback) {

        if (device == null) {
            callback.onError(new Exception("source and target can not be null."));
            return;
        }

        // A device with no devStatus, or with group 0, is treated as already standalone and
        // succeeds without any request.
        if (device.devStatus == null || device.devStatus.group == 0) {
            callback.onSuccess("leave group success");
            return;
        }

        DeviceInfoParam sourceParam = new DeviceInfoParam();
        sourceParam.IP = device.IP;
        sourceParam.security = device.devStatus.security;
        ApiCallbacks callbacks = ApiCallbacks.forDevice(device);
        // The leave command goes to the device itself and needs no master details.
        callbacks.request(ApiCallbacks.getRequestPrefix(sourceParam) + "multiroom:LeaveGroup", new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                // A null response is reported as an "err" failure.
                if (o == null) {
                    onFailure(new Exception("err"));
                } else {
                    checkoutLeaveResult(device, callback);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Confirms a leave by polling the device until its group reads 0. It uses the same one-second
     * interval, GROUP_TIMEOUT limit and first-outcome stop flag as checkoutJoinResult.
     */
    private void checkoutLeaveResult(final DeviceItem device, final GroupCallback callback) {
        if (device == null) {
            callback.onError(new Exception("source and target can not be null."));
            return;
        } else {

            final long startTime = System.currentTimeMillis();
            checkThread = new Thread(new Runnable() {
                volatile boolean isRunning = true;

                @Override
                public void run() {

                    DeviceInfoParam sourceParam = new DeviceInfoParam();
                    sourceParam.IP = device.IP;
                    sourceParam.security = device.devStatus.security;
                    while (isRunning) {
                        // 超时时间 - 10s
                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - startTime) > GROUP_TIMEOUT) { // 超时
                            if (callback != null && isRunning) {
                                callback.onError(new Exception("time out"));
                            }
                            isRunning = false;
                            break;
                        }

                        DevicePropertyPoller.getInstance().requestDeviceProperty(device, new DevicePropertyPoller.PropertyListener() {
                            @Override
                            public void onSuccess(DeviceProperty deviceProperty) {
                                // The answer replaces device.devStatus; any answer with group 0
                                // counts as success, and no other field is checked.
                                device.devStatus = deviceProperty;

                                if (device.devStatus != null && device.devStatus.group == 0) {

                                    DeviceItem settingDevice = UpnpDeviceManager.getInstance().findDeviceByUuid(device.uuid);
                                    if (settingDevice != null) {
                                        settingDevice.devStatus = deviceProperty;
                                    }

                                    if (callback != null && isRunning) {
                                        LogHelper.AppLogger.log("MUZO-UI", "LPMultiroomManager leave group success device: "+device.ssidName);
                                        callback.onSuccess("leave group success");
                                        isRunning = false;
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                if (callback != null && isRunning) {
                                    callback.onError(new Exception(throwable.getLocalizedMessage()));
                                }
                                // The first failed request ends polling.
                                isRunning = false;
                            }
                        });

                        try {
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // The caller's callback runs later, either from a property listener or from this
            // thread when the timeout is reached.
            checkThread.start();
        }
    }

}
