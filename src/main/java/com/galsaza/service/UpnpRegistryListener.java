/*
 * Turns jUPnP registry events into DeviceItem records for renderers, and tears those records down
 * when devices disappear. addDevice reads the UDN and host from the device identity and caches a
 * DeviceItem. It then starts one DeviceInfoTask thread per uuid; the task queries the device and
 * sorts it into master or slave from MultiType and Status. The task passes the result to
 * updateDlnaDevice or storeDeviceItem and announces DEVICE_ADD. Removal runs removeDevice and then
 * removeOfflineDevice, which stop the task, drop the provider and clear every store under a
 * ReentrantLock. The infoTasks map is shared by addDevice, refreshDevice and removeOfflineDevice,
 * which all reach it under the listener's own monitor.
 */
package com.galsaza.service;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.assist.OnlineAssist;
import com.blankj.utilcode.util.NetworkUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.mrm.GroupDeviceHelper;
import com.zentalia.uart.client.PlayerClient;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.api.ApiUrls;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.common.passthrough.PassThroughListener;
import com.galsaza.common.report.ErrorReporter;
import com.galsaza.model.DeviceInfoParam;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.DeviceStreamServices;
import com.galsaza.model.event_bus.DeviceStatusEventMessage;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.ipscan.filter.ProjectFilter;
import com.galsaza.utils.AppUtils;
import com.galsaza.utils.DeviceInfoUtils;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.rxjava.RxBus;
import com.galsaza.utils.rxjava.RxBusEvent;
import com.galsaza.utils.rxjava.RxBusEventType;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventDevOnlineMessage;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventRebootMessage;
import com.galsaza.view.pagesmsccontent.FragMenuContentRT;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import config.AppConfig;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.DeviceType;
import org.teleal.cling.protocol.UdnCache;
import org.jupnp.registry.Registry;

public class UpnpRegistryListener extends org.jupnp.registry.DefaultRegistryListener {

    /**
     * Guards only removeOfflineDevice's teardown. It is separate from both the listener monitor
     * and lockObject, and it is always taken before the monitor, never inside it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Serialises the discovery-failed, added and updated callbacks with one another; the two
     * removal callbacks do not take it.
     */
    private final Object lockObject = new Object();

    /**
     * Maps a uuid to the task fetching that device's info. addDevice stops and replaces any
     * earlier entry, so there is at most one task per uuid. All reads and writes happen inside
     * synchronized methods or synchronized(this).
     */
    private Map<String, DeviceInfoTask> infoTasks = new HashMap<>();

    /**
     * The application argument is not kept; the listener holds no state from construction apart
     * from its field initialisers.
     */
    public UpnpRegistryListener(Application application) {
    }

    /**
     * A failed discovery goes through the same removal path as a departure. That path does a full
     * teardown only when UdnCache still holds the uuid.
     */
    @Override
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice remotedevice, Exception exception) {
        synchronized (lockObject) {
            removeDevice(remotedevice);
        }
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice remotedevice) {
        // The superclass is told first; only renderers and devices that are neither renderer nor
        // server go on past addDevice's type check.
        super.remoteDeviceAdded(registry, remotedevice);
        synchronized (lockObject) {
            addDevice(remotedevice, true);
        }
    }

    /**
     * This does not call super. It reruns the task already registered for the UDN, and a UDN that
     * addDevice never registered leads to nothing.
     */
    @Override
    public void remoteDeviceUpdated(Registry registry, RemoteDevice remotedevice) {
        synchronized (lockObject) {
            LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:remoteDeviceUpdated:");
            if (remotedevice != null && remotedevice.getIdentity() != null) {
                RemoteDeviceIdentity ddi = remotedevice.getIdentity();
                String uuid = ddi.getUdn().toString();
                refreshDevice(uuid);
            }
        }
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice remotedevice) {
        super.remoteDeviceRemoved(registry, remotedevice);
        // This runs outside lockObject. Concurrency here is bounded by the ReentrantLock inside
        // removeOfflineDevice and the monitor around infoTasks.
        removeDevice(remotedevice);
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice localdevice) {
        super.localDeviceRemoved(registry, localdevice);
        // Local devices are removed through the same uuid-based teardown as remote ones.
        removeDevice(localdevice);
        LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:localDeviceRemoved");
    }

    /**
     * This is synchronized on the listener, so replacing a task in infoTasks cannot interleave
     * with refreshDevice or the task removal in removeOfflineDevice.
     */
    public synchronized void addDevice(Device device, boolean isRemoteDevice) {

        if (device == null) {
            return;
        }

        // Renderers are stored and then go on to become a DeviceItem. MediaServer devices are
        // only passed to addMediaServer and go no further.
        if (device.getType().toString().indexOf("MediaRenderer") > 0) {
            DeviceModelStore.getInstance().addMediaRenderer(device);
        } else if ("MediaServer".equals(device.getType().getType())) {
            DeviceModelStore.getInstance().addMediaServer(device);
            DeviceDetails details = device.getDetails();
            if (details != null) {
                LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:deviceAdded:friendlyName=" + details.getFriendlyName() + ": add MediaServer ");
            }
            return;
        }

        String uuid = null;
        String ip = null;
        try {
            DeviceIdentity di = device.getIdentity();
            // The UDN is read before the URL parse, so a parse failure below can leave uuid set
            // and ip null; the check further down then drops the device.
            uuid = di.getUdn().toString();
            String deviceIdentity = di.toString();
            deviceIdentity = deviceIdentity.substring(deviceIdentity.indexOf("Descriptor") + "Descriptor".length() + 1);
            URL ipURL = new URL(deviceIdentity);
            ip = ipURL.getHost();
        } catch (Exception e) {
            e.printStackTrace();

            LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:deviceAdded: Exception : " + e);
        }
        LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:deviceAdded: IP=" + ip + ": device online");

        // A device is only tracked when both its identity and its host were readable.
        if (uuid == null || ip == null) {
            return;
        }

        // A fresh item is built on every add, so later fetch results fill this object and not any
        // earlier one held in the cache.
        DeviceItem playItem = new DeviceItem();
        playItem.IP = ip;
        playItem.uuid = uuid;

        // This flag is raised only while FragMenuContentRT has removeFromSlaveList set and the
        // uuid equals the slave group uuid it holds.
        if (FragMenuContentRT.removeFromSlaveList && uuid.equals(FragMenuContentRT.slaveGroupUuid)) {
            FragMenuContentRT.onlineFromUpnp = true;
        }

        // This overwrites any earlier item for the same uuid.
        UpnpDeviceManager.deviceCache.put(uuid,playItem);

        if (AppConfig.onlineAssistEnabled) {
            // This tracking is ended again by a successful fetch or by removeOfflineDevice.
            OnlineAssist.startTracking(ip, uuid);
        }

        // stop() marks the old task so any callback still pending from its current run is ignored
        // and its retry is skipped. Once removed from the map it can no longer be rerun by
        // refreshDevice.
        DeviceInfoTask oldTask = infoTasks.remove(uuid);
        if (oldTask != null) {
            oldTask.stop();
        }

        DeviceInfoTask task = new DeviceInfoTask(device, playItem);
        // Each task runs on its own thread. The map entry is written while the monitor is still
        // held, so refreshDevice sees either the old task or the new one.
        new Thread(task).start();
        infoTasks.put(uuid, task);
    }

    /**
     * This reruns the same task object on a new thread, so the retry counter and flags carry over
     * between runs.
     */
    public synchronized void refreshDevice(String udn) {
        DeviceInfoTask infoTask = infoTasks.get(udn);
        if (infoTask != null) {
            // inRetry stays true after a failure until a later onSuccess or stop() clears it.
            // Updates that arrive in that time start no new fetch.
            boolean retry = infoTask.inRetry;
            LogHelper.INSTANCE.info("UPnP", "UpnpRegistryListener:deviceUpdate: infoTask inRetry:" + retry);
            if (retry) {
                return;
            }
            new Thread(infoTask).start();
        }
    }

    /**
     * This sends a status request to the URL that ApiUrls builds from the IP and security value. A
     * success only logs the body and nothing is stored. Failures, including a null result, are
     * passed to ErrorReporter under this uuid with the tag "GetStatusEx".
     */
    private void requestStatusEx(String ip, String scurity, String uuid) {
        ApiCallbacks callback = ApiCallbacks.getInstance(scurity);
        DeviceInfoParam devInfo = new DeviceInfoParam();
        devInfo.IP = ip;
        devInfo.security = scurity;
        String form = ApiUrls.getStatusExUrl(devInfo);

        LogHelper.INSTANCE.debug("UPnP",
                "UpnpRegistryListener:getStatusEx: getStatusEx url:" + form);

        callback.get(form, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                if (result == null) {
                    // A null result is handled as a failure so that it also gets reported.
                    onFailure(new Exception("error"));
                    return;
                }
                HttpResponse response = (HttpResponse) result;
                String data = response.body;
                LogHelper.INSTANCE.debug("UPnP",
                        "UpnpRegistryListener:getStatusEx: onSuccess result:" + data);
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                LogHelper.INSTANCE.debug("UPnP",
                        "UpnpRegistryListener:getStatusEx: onFailure--->" + error);
                if (error != null) {
                    ErrorReporter.getInstance().report(uuid, "GetStatusEx", error.getMessage());
                }
            }

        });
    }

    /**
     * A reusable fetch job for one device. Its fields are read and written both by the thread that
     * runs it and by threads that call stop() or rerun it through refreshDevice.
     */
    private class DeviceInfoTask implements Runnable {

        DeviceItem deviceItem;
        Device device;

        private boolean stopped = false;

        /**
         * This counts only failures that pass the Wi-Fi, foreground and ping checks. It is never
         * reset, so the error report is sent once, when the count reaches exactly 3.
         */
        int retryCount = 0;

        /**
         * This is true from the start of the two-second wait after a failure. onSuccess and stop()
         * clear it; a failure that leads to no retry leaves it set.
         */
        boolean inRetry = false;

        public DeviceInfoTask(Device device, DeviceItem deviceItem) {
            this.device = device;
            this.deviceItem = deviceItem;
        }

        /**
         * This clears inRetry so refreshDevice may run the task again, and sets stopped so
         * callbacks from the current run are dropped.
         */
        public void stop() {
            inRetry = false;
            stopped = true;
        }

        public void run() {
            fetchDeviceInfo();
        }

        @SuppressWarnings("rawtypes")
        private void fetchDeviceInfo() {
            LogHelper.INSTANCE.debug("UPnP",
                    "UpnpRegistryListener:getControlDeviceInfo: IP=" + deviceItem.IP
                            + ": getControlDeviceInfo ++++");

            // Each run clears stopped. A stop therefore silences callbacks of the run already in
            // progress and cancels a pending retry, while a later run delivers results again.
            stopped = false;

            DlnaServiceProvider.queryDevice(device, new ServiceCallback() {
                @Override
                public void onSuccess(Map data) {

                    // inRetry is cleared before the stopped check, so even a stopped task becomes
                    // eligible for refreshDevice again.
                    inRetry = false;

                    if (stopped) {
                        LogHelper.INSTANCE.info("UPnP",
                                "UpnpRegistryListener:getControlDeviceInfo: onSuccess but task is stop");
                        return;
                    }

                    if (AppConfig.onlineAssistEnabled) {
                        OnlineAssist.stopTracking(deviceItem.uuid);
                    }

                    LogHelper.INSTANCE.debug("UPnP",
                            "UpnpRegistryListener:getControlDeviceInfo: IP=" + deviceItem.IP
                                    + ": getControlDeviceInfo Success ----");

                    LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener:getControlDeviceInfo: "
                            + data);

                    // Without MultiType the device cannot be classified. Nothing is stored, no
                    // event is sent, and its uuid stays in pendingIds.
                    if (data == null || !data.containsKey("MultiType")) {

                        LogHelper.INSTANCE.error("UPnP",
                                "UpnpRegistryListener:getControlDeviceInfo: data == null || no MultiType ");

                        return;
                    }

                    String multiType = data.get("MultiType").toString();

                    String mask = data.get("SlaveMask").toString();

                    if (multiType.equals("1")) {
                        if (WAApplication.instance.networkAvailable) {
                            deviceItem.pendSlave = "master";
                        } else {
                            if (deviceItem.IP.equals("10.10.10.254")) {
                                deviceItem.pendSlave = "master";
                            } else {
                                deviceItem.pendSlave = "slave";
                            }
                        }
                    } else if (multiType.equals("0")) {
                        deviceItem.pendSlave = "slave";
                    } else {

                        LogHelper.INSTANCE.error("UPnP",
                                "UpnpRegistryListener:getControlDeviceInfo: multiType not 0 || 1");
                        return;
                    }

                    // Everything in this block depends on Status. Without it the item keeps the
                    // defaults of a new DeviceItem, and the master and slave paths below run
                    // anyway.
                    if (data.containsKey("Status")) {
                        String csStatusEx = data.get("Status").toString();

                        DeviceProperty devProperty = DeviceProperty.withJsonConvert(csStatusEx);

                        if (devProperty.hasVersionControl()) {
                            // This runs only for devices with version control, and its result
                            // arrives asynchronously while the rest of this method carries on. The
                            // capability is kept only when StreamCapability parses into an object
                            // with a non-empty version. Every other outcome goes to onFailure,
                            // which only prints the stack trace.
                            DlnaServiceProvider.setDeviceGroupMode(device,
                                    new ServiceCallback() {
                                        @Override
                                        public void onSuccess(Map data) {
                                            if (data != null && data.containsKey("StreamCapability")) {
                                                Object obj = data.get("StreamCapability");
                                                if (obj != null) {
                                                    DeviceStreamServices streamSrv = GsonUtils.fromJson(
                                                            obj.toString(), DeviceStreamServices.class);
                                                    if (streamSrv != null && !TextUtils.isEmpty(streamSrv.getVersion())) {
                                                        deviceItem.setServicesCapability(streamSrv);
                                                        return;
                                                    }
                                                }
                                            }
                                            onFailure(new Exception("getStreamServicesCapability error"));
                                        }

                                        @Override
                                        public void onFailure(Throwable e) {
                                            e.printStackTrace();
                                        }
                                    });
                        }

                        LogHelper.INSTANCE.debug("UPnP",
                                "UpnpRegistryListener:getControlDeviceInfo: Device status: "
                                        + csStatusEx);

                        // An empty status sends an extra status request, when UdnCache has an entry.
                        // Processing still continues with the property parsed from the empty text.
                        if (TextUtils.isEmpty(csStatusEx)) {
                            UdnCache.UdnInfo undInfo = UdnCache.getInstance().get(deviceItem.uuid);
                            if (undInfo != null) {
                                requestStatusEx(deviceItem.IP, undInfo.getSecurity(), deviceItem.uuid);
                            }
                        }

                        // Blocked projects are removed and nothing is published. removeDevice
                        // tears them down fully only if UdnCache has their uuid.
                        if (ProjectFilter.isBlockedProject(devProperty.project)) {
                            removeDevice(device);
                            return;
                        }

                        // Unless keepInvalidUuidDevice is set, an unsupported status uuid is
                        // dropped in the same way as a blocked project.
                        if (!AppConfig.keepInvalidUuidDevice) {
                            if (!AppUtils.isSupportedDeviceUuid(devProperty.uuid)) {
                                removeDevice(device);
                                return;
                            }
                        }

                        deviceItem.devStatus = devProperty;
                        // The speaker's status tells of its USB disk (usb 1); My Music and the play
                        // modes read it as usbMode.
                        deviceItem.usbMode = "1".equals(devProperty.usb);
                        // Internet is forced to 1 for any device that answered. pendMask becomes
                        // "mask" only when SlaveMask is exactly "1".
                        deviceItem.devStatus.setInternet(1);
                        deviceItem.pendMask = mask.equals("1") ? "mask" : "unmask";
                        deviceItem.ssidName = devProperty.ssid;
                        deviceItem.Name = devProperty.DeviceName;
                        deviceItem.groupName = devProperty.GroupName;
                        deviceItem.project = devProperty.project;
                        // Integer.parseInt throws on a null or non-numeric upnp_version. That ends
                        // this onSuccess, so the store and the events below are skipped.
                        deviceItem.devInfoExt.upnp_version = Integer.parseInt(devProperty.upnp_version);
                        DeviceActions.checkUpdateServer(deviceItem);
                        DeviceInfoUtils.handleDeviceInfo(deviceItem);

                        // In group-status mode devStatus.group overrides the MultiType choice.
                        // Group 0 follows the same master rule and group 1 means slave. Any other
                        // value keeps what MultiType set.
                        if (AppConfig.groupStatusEnabled) {
                            if (deviceItem.devStatus.group == 0) {
                                if (WAApplication.instance.networkAvailable) {
                                    deviceItem.pendSlave = "master";
                                } else {
                                    if (deviceItem.IP.equals("10.10.10.254")) {
                                        deviceItem.pendSlave = "master";
                                    } else {
                                        deviceItem.pendSlave = "slave";
                                    }
                                }
                            } else if (deviceItem.devStatus.group == 1) {
                                deviceItem.pendSlave = "slave";
                            }
                        }

                        // An existing stored entry gets only the fresh status and usbMode here.
                        // The whole item is swapped in later by updateDlnaDevice.
                        DeviceItem storeDevice = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid);
                        if (storeDevice != null) {
                            storeDevice.devStatus = devProperty;
                            storeDevice.usbMode = deviceItem.usbMode;
                        }

                        DeviceItem currentDevice = WAApplication.instance.currentDevice;
                        if (currentDevice != null && currentDevice.uuid.equals(deviceItem.uuid)) {
                            MenuSlideManager.getInstance().refreshLocalMusic();
                        }
                    }

                    if (multiType.equals("1")) {// Master

                        // The device is taken off the slave list first, so an item that was a
                        // slave and now reports as master is not kept in both managers.
                        SlaveDeviceManager.getInstance().removeDevice(deviceItem.uuid);

                        /**
                         * 智能联机 添加新设备时 要检测网络上 所有同一个设备情况
                         */
                        removeStaleDevice(deviceItem);
                        // removeStaleDevice must run before updateDlnaDevice. Deleting the same
                        // uuid first makes updateDlnaDevice take its "not found" branch and add
                        // the new item.
                        updateDlnaDevice(deviceItem);

                        // The slave list is expanded only when the master is not multi-room
                        // capable (with MRM on), or when group status is off (with MRM off).
                        boolean addslavesToList = true;
                        if (AppConfig.mrmEnabled) {
                            addslavesToList = !GroupDeviceHelper.instance.isMultiRoomCapable(deviceItem);
                        } else {
                            addslavesToList = !AppConfig.groupStatusEnabled;
                        }
                        if (addslavesToList) {
                            if (data.containsKey("SlaveList")) {

                                try {
                                    String csStatusExExtra = data.get("SlaveList").toString();
                                    // "slaves" defaults to 0 when absent. When it is positive, the
                                    // loop follows the length of slave_list, not that count. An
                                    // exception anywhere stops the remaining slaves, but those
                                    // already stored stay stored.
                                    JSONObject recData = new JSONObject(csStatusExExtra);
                                    int slaves = 0;
                                    if (recData.has("slaves")) {
                                        slaves = recData.getInt("slaves");
                                    }

                                    if (slaves > 0) {
                                        JSONArray list = recData.getJSONArray("slave_list");
                                        for (int i = 0; i < list.length(); i++) {
                                            JSONObject slaveData = list.getJSONObject(i);

                                            /**
                                             * 给slave device 添加上master指向
                                             */
                                            final DeviceItem slave = DeviceItem.withJsonConvert(slaveData);
                                            slave.Router = deviceItem.uuid;
                                            // The status request is asynchronous. Its result is
                                            // written into the same slave object after
                                            // storeDeviceItem has already stored it, so the stored
                                            // entry receives the status later.
                                            DeviceAction
                                                    .requestSlaveStatus(deviceItem, slave,
                                                            new ResultCallback() {

                                                                @Override
                                                                public void onSuccess(Object result) {
                                                                    if (result == null) {
                                                                        return;
                                                                    }
                                                                    HttpResponse response = (HttpResponse) result;
                                                                    if (response == null) {
                                                                        return;
                                                                    }

                                                                    DeviceProperty dev = DeviceProperty
                                                                            .withJsonConvert(response.body);
                                                                    slave.devStatus = dev;

                                                                }

                                                                @Override
                                                                public void onFailure(Exception error) {
                                                                    error.printStackTrace();
                                                                }
                                                            }
                                                    );

                                            slave.RouterAlias = deviceItem.Name;

                                            storeDeviceItem(slave);

                                            // Offline, this looks up the master's own stored item,
                                            // not the slave's, and sets its Router to its own
                                            // uuid. It repeats on every loop pass.
                                            if (!WAApplication.instance.networkAvailable) {
                                                DeviceItem _item = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid);
                                                if (_item != null) {
                                                    _item.Router = deviceItem.uuid;
                                                    _item.RouterAlias = deviceItem.Name;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (multiType.equals("0")) {// Slave
                        // With network, the slave is handed straight to updateDlnaDevice. In group
                        // mode with group 1, that stores it as a slave instead of a main-list
                        // device.
                        if (WAApplication.instance.networkAvailable) {
                            updateDlnaDevice(deviceItem);
                        } else {
                            List<DeviceItem> devices = UpnpDeviceManager.getInstance().getDeviceList();
                            // Offline, the first device in the main list is taken as the master.
                            // With an empty list, Router is left as it was.
                            if (devices.size() > 0) {
                                DeviceItem master = devices.get(0);
                                deviceItem.Router = master.uuid;
                                deviceItem.RouterAlias = master.Name;
                                updateDlnaDevice(deviceItem);
                            } else {
                                updateDlnaDevice(deviceItem);
                            }
                        }
                    }

                    // The application's current device is swapped for the new object, so later
                    // reads see the freshly fetched status.
                    DeviceItem currentDevice = WAApplication.instance.currentDevice;
                    if (currentDevice != null && currentDevice.uuid.equals(deviceItem.uuid)) {
                        WAApplication.instance.currentDevice = deviceItem;
                    }

                    UpnpDeviceManager.pendingIds.remove(deviceItem.uuid);

                    // This clears the manager's initialized flag after every successful fetch and
                    // before observers are notified.
                    UpnpDeviceManager.initialized = false;

                    RightFragObservable.getInstance().notifyDeviceAdded();

                    RxBus.Companion.getInstance().send(new RxBusEvent(RxBusEventType.DEVICE_ADD, deviceItem));
                }

                @Override
                public void onFailure(Throwable error) {
                    // Late failures from a stopped run are dropped, so no retry, ping or report
                    // happens for a replaced or removed device.
                    if (stopped) {
                        LogHelper.INSTANCE.info("UPnP",
                                "UpnpRegistryListener:getControlDeviceInfo: onFailure but task is stop");
                        return;
                    }

                    LogHelper.INSTANCE.error("UPnP",
                            "UpnpRegistryListener:getControlDeviceInfo: IP=" + deviceItem.IP
                                    + ": getControlDeviceInfo Fail ---- " + error);

                    WAApplication.instance.setLpDeviceName(deviceItem.uuid);

                    if (AppConfig.onlineAssistEnabled) {
                        UdnCache.UdnInfo und = UdnCache.getInstance().get(deviceItem.uuid);
                        // The extra status request is made only while no failure has yet passed
                        // the ping check. Several early failures can still each trigger one.
                        if (und != null && retryCount <= 0) {
                            LogHelper.INSTANCE.debug("UPnP", "UpnpRegistryListener OnlineAssist getStatusEx UND : " + und);
                            requestStatusEx(deviceItem.IP, und.getSecurity(), deviceItem.uuid);
                        }
                    }

                    try {
                        // The wait runs on the callback's own thread. inRetry is set first, so
                        // refreshDevice does not start a parallel run meanwhile.
                        inRetry = true;
                        Thread.sleep(2000);
                        UdnCache.UdnInfo undInfo = UdnCache.getInstance().get(deviceItem.uuid);
                        // The retry needs a non-empty IP and an entry from UdnCache whose getLocation()
                        // contains it. Otherwise no further fetch happens from this failure.
                        if (!stopped && undInfo != null && !TextUtils.isEmpty(deviceItem.IP) && undInfo.getLocation().contains(deviceItem.IP)) {
                            // The checks below still run after this call returns, so one failure
                            // can both issue a retry and be counted.
                            fetchDeviceInfo();
                        }
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }

                    // Failures count toward the report only on Wi-Fi, in the foreground and with
                    // the device answering ping. For example, three such failures give counts 1, 2
                    // and 3, and the report goes out at 3.
                    boolean isNetOnline = NetworkUtils.isWifiConnected();
                    if (!isNetOnline) {
                        return;
                    }

                    boolean isAppForeground = com.blankj.utilcode.util.AppUtils.isAppForeground();
                    LogHelper.INSTANCE.info("UPnP",
                            "UpnpRegistryListener:getControlDeviceInfo: onFailure, appForeground:" + isAppForeground);
                    if (!isAppForeground) {
                        return;
                    }

                    boolean isAvailableByPing = OnlineAssist.isAvailableByPing(deviceItem.IP);
                    LogHelper.INSTANCE.debug("UPnP",
                            "UpnpRegistryListener:getControlDeviceInfo: onFailure, isAvailableByPing: " + isAvailableByPing);
                    if (!isAvailableByPing) {
                        return;
                    }

                    retryCount++;
                    if (retryCount == 3) {
                        if (error != null) {
                            LogHelper.INSTANCE.error("UPnP",
                                    "UpnpRegistryListener:getControlDeviceInfo: onFailure 失败三次 ");
                            String errMsg = error.getMessage();
                            ErrorReporter.getInstance().report(deviceItem.uuid,
                                    "getControlDeviceInfo", errMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * This is not synchronized. It derives the uuid from the UDN, posts test events when enabled,
     * and then runs the uuid teardown and the MediaServer removal.
     */
    public void removeDevice(Device device) {

        if (device == null) {
            return;
        }

        String uuid = device.getIdentity().getUdn().toString();
        // With the reboot test enabled, an event carrying the identity string, status 5 and the
        // uuid is posted on the default EventBus.
        if (AppConfig.rebootUnitTestEnabled) {
            LogHelper.INSTANCE.debug("UPnP",
                    "UpnpRegistryListener:deviceRemoved: RebootUnitTest Device Removed");
            EventRebootMessage roebootUnt = new EventRebootMessage(device.getIdentity().toString(), 5);
            roebootUnt.setUpnp_uuid(uuid);
            EventBus.getDefault().post(roebootUnt);
        }
        if (AppConfig.onOffLineUnitTestEnabled) {
            LogHelper.INSTANCE.debug("UPnP",
                    "UpnpRegistryListener:deviceRemoved: OnOffLineUnitTest Device Removed");
            EventDevOnlineMessage msg = new EventDevOnlineMessage();
            msg.setDevIP(device.getIdentity().toString());
            msg.setStatus(5);
            msg.setUuid(uuid);
            EventBus.getDefault().post(msg);
        }
        if (uuid != null) {
            // This runs for renderers and servers alike. Its full effect depends on UdnCache still
            // holding the uuid.
            removeOfflineDevice(uuid);
        }
        DeviceType deviceType = device.getType();
        if (deviceType == null) {
            return;
        }

        String strType = deviceType.toString();
        if (strType == null) {
            return;
        }

        // This matches "MediaServer" anywhere after position 0 in the full type string, unlike
        // addDevice, which compares the bare type name.
        if (strType.indexOf("MediaServer") > 0) {
            DeviceModelStore.getInstance().removeMediaServer(device);
        }
    }

    /**
     * Full teardown for one uuid under the lock. Nothing beyond the log happens unless
     * UdnCache.getInstance().contains(uuid) returns true.
     */
    public void removeOfflineDevice(String uuid) {
        // Both exits unlock explicitly, the early one after the UdnCache check and the other at
        // the end.
        lock.lock();

        DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
        if (item != null) {
            LogHelper.INSTANCE.debug("UPnP",
                    "UpnpRegistryListener:deviceRemoved:deviceName="
                            + item.ssidName + ":device offline ++++");
        }

        boolean existUDN = UdnCache.getInstance().contains(uuid);

        if (!existUDN) {
            lock.unlock();
            return;
        }

        LogHelper.INSTANCE.info("UPnP",
                "UpnpRegistryListener:deviceRemoved:existUDN=" + existUDN + ": exist in UDN");

        DeviceItem cd = WAApplication.instance.currentDevice;
        boolean isCurrentDevice = false;
        if (cd != null && cd.uuid.equals(uuid)) {
            isCurrentDevice = true;
        }

        // With no current device selected, the uuid is also treated as current. The cleared last
        // uuid and the "device losed" broadcast are sent even then.
        if (cd == null) {
            isCurrentDevice = true;
        }

        if (isCurrentDevice) {
            WAApplication.instance.currentDevice = null;
            WAApplication.instance.lastDeviceUuid = "";
            WAApplication.instance.sendBroadcast(new Intent(
                    "device losed"));
        }

        // The registry is only touched while DeviceModelStore still holds the device and a service
        // controller exists.
        Device device = DeviceModelStore.getInstance().findDevice(uuid);

        /*** 从设备注册表中删除 */
        if (device != null && WAApplication.instance.serviceController != null) {
            removeDeviceFromRegistry(device);
        }

        // infoTasks is always guarded by the listener monitor. Here that monitor is taken inside
        // the ReentrantLock, never the other way round.
        synchronized (this) {
            DeviceInfoTask offlineTask = infoTasks.remove(uuid);
            if (offlineTask != null) {
                offlineTask.stop();
            }
        }

        ServiceManager.getInstance().removeProvider(uuid);

        DeviceModelStore.getInstance().removeDevice(uuid);

        // Once the UdnCache entry is gone, later calls for this uuid stop at the existence check
        // above, so a repeated removal does only the logging.
        UdnCache.getInstance().remove(uuid);

        UpnpDeviceManager.getInstance().removeDevice(uuid);

        SlaveDeviceManager.getInstance().removeDevice(uuid);

        RightFragObservable.getInstance().notifyDeviceRemoved();

        // Status 1 on this event marks the teardown for subscribers of the default EventBus.
        DeviceStatusEventMessage dsEvent = new DeviceStatusEventMessage();
        dsEvent.setUuid(uuid);
        dsEvent.setEvent_dev_status(1);
        EventBus.getDefault().post(dsEvent);

        // Tracking is stopped whether or not onlineAssistEnabled is set.
        OnlineAssist.stopTracking(uuid);
        if (item != null) {
            LogHelper.INSTANCE.debug("UPnP",
                    "UpnpRegistryListener:deviceRemoved:deviceName="
                            + item.ssidName + ":device offline ----");
        }

        lock.unlock();
    }

    /**
     * This dispatches on the concrete type, because the registry's removal methods are typed;
     * other Device kinds are ignored. Failures are logged and do not interrupt the teardown.
     */
    private void removeDeviceFromRegistry(Device device) {
        Registry registry = WAApplication.instance.serviceController.getRegistry();
        if (registry != null) {
            try {
                if (device instanceof LocalDevice) {
                    LogHelper.INSTANCE.debug("UPnP",
                            "UpnpRegistryListener:removeDeviceByRegister: Remove LocalDevice"
                                    + device.getIdentity().getUdn().toString());
                    registry.removeDevice((LocalDevice) device);
                } else if (device instanceof RemoteDevice) {
                    LogHelper.INSTANCE.info("UPnP",
                            "UpnpRegistryListener:removeDeviceByRegister: Remove RemoteDevice: "
                                    + ((RemoteDevice) device).getIdentity().getUdn()
                                    .toString());
                    registry.removeDevice((RemoteDevice) device);
                }
            } catch (Exception e) {
                e.printStackTrace();

                LogHelper.INSTANCE.error("UPnP",
                        "UpnpRegistryListener:removeDeviceByRegister: remove device error: " + e);
            }
        }
    }

    /**
     * This places the item in the right manager and then installs a fresh DlnaServiceProvider,
     * handing over the replaced provider's player client where possible.
     */
    public void updateDlnaDevice(DeviceItem item) {

        if (item == null) {
            return;
        }

        LogHelper.INSTANCE.info("UPnP", "UpnpRegistryListener:updateDlna: " + item.ssidName + " updateDlna");

        item.devInfoExt.setDeviceUUID(item.uuid);

        // A new uuid in group mode with group 1 is routed to the slave manager, with Router taken
        // from master_uuid. A uuid already present is updated through addDevice.
        if (UpnpDeviceManager.getInstance().findDeviceByUuid(item.uuid) == null) {
            if (AppConfig.groupStatusEnabled) {
                if (item.devStatus.group == 1) {
                    LogHelper.INSTANCE.debug("UPnP",
                            "UpnpRegistryListener:updateDlna: slave device master uuid = "
                                    + item.devStatus.master_uuid);
                    item.Router = item.devStatus.master_uuid;
                    storeDeviceItem(item);
                } else {
                    UpnpDeviceManager.getInstance().addDeviceByUuid(item.uuid, item);
                }
            } else {
                UpnpDeviceManager.getInstance().addDeviceByUuid(item.uuid, item);
            }
        } else {
            UpnpDeviceManager.getInstance().addDevice(item);
        }

        // The old provider is looked up before the new one is registered, so its client can be
        // handed over and it can then be released.
        DlnaServiceProvider replaced = ServiceManager.getInstance().getProvider(item.uuid);
        DlnaServiceProvider provider = new DlnaServiceProvider(item);

        // A player client is started only for a positive uart_pass_port. It is attached to the new
        // provider before the provider takes the replaced one's place; the replaced provider's
        // client goes on to it while it still reaches that port, so an answer to a command a page
        // gave it is not lost when the speaker's status is read again.
        if (item.devStatus != null
                && item.devStatus.uart_pass_port != null
                && item.devStatus.uart_pass_port.intValue() > 0) {
            PlayerClient player = replaced == null ? null : replaced.getCancelHandler();
            if (player != null && player.reaches(item.IP, item.devStatus.uart_pass_port)) {
                // Detaching the reused client from the replaced provider keeps it off that
                // provider. Only a client that no longer reaches the IP and port is replaced by a
                // newly started one.
                replaced.setCancelHandler(null);
            } else {
                player = new PlayerClient(item.Name, item.IP,
                        item.devStatus.uart_pass_port, new PassThroughListener(item.uuid));
                player.start();
            }
            provider.setCancelHandler(player);
        }
        // The new provider is stored before the old one is released, so getProvider never returns
        // null for this uuid during the swap.
        ServiceManager.getInstance().putProvider(item.uuid, provider);
        if (replaced != null) {
            replaced.release();
        }

        // Polling and subscriptions start only after the provider is registered, so anything that
        // looks it up by uuid finds the provider that is running.
        provider.startPolling();
        provider.subscribeAll();
    }

    /**
     * This stores the item only in the slave manager, keyed by uuid, after stamping its uuid into
     * devInfoExt.
     */
    public void storeDeviceItem(DeviceItem deviceItem) {
        if (deviceItem == null) {
            return;
        }

        deviceItem.devInfoExt.setDeviceUUID(deviceItem.uuid);
        SlaveDeviceManager.getInstance().addDevice(deviceItem.uuid, deviceItem);

    }

    /**
     * Acts on the first match only. The same uuid is deleted, so updateDlnaDevice re-adds it fresh
     * and replaces its provider. A different uuid with the same devStatus.uuid gets full
     * offline teardown. devStatus must be non-null on both items.
     */
    private void removeStaleDevice(DeviceItem deviceItem) {

        // The loop returns right after its only removal, so it never continues over a list it has
        // changed.
        List<DeviceItem> deviceList = UpnpDeviceManager.getInstance().getDeviceList();

        if (deviceList != null && !deviceList.isEmpty()) {
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceItem dev = deviceList.get(i);
                if (deviceItem.uuid.equals(dev.uuid)) {
                    UpnpDeviceManager.getInstance().removeDeviceOnly(deviceItem.uuid);
                    return;
                } else {
                    if (deviceItem.devStatus.uuid.equals(dev.devStatus.uuid)) {
                        removeOfflineDevice(dev.uuid);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Discovery start needs no handling; items are created only once the registry reports the
     * device as added.
     */
    @Override
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice remotedevice) {
    }
}
