/*
 * Caches UPnP master devices in an insertion-ordered map keyed by uuid inside an eagerly built
 * singleton. It also keeps static side maps from uuid to IP and, when
 * AppConfig.statusUuidMapEnabled is set, from devStatus uuid to map key; the add and remove paths
 * keep these in step under one reentrant lock. Devices are accepted only when pendSlave contains
 * "master", and lookups resolve loosely written uuids through normalizeUuid and uuidMatches, or
 * search by IP or MAC. Construction starts a background thread that every 8 seconds snapshots the
 * devices under the same lock and pushes an overall playing or idle state to the menu and playback
 * managers.
 */
package com.galsaza.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.action.upgrade.SilentUpgradeAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.playstate.PlaybackStateManager;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventDevOnlineMessage;
import com.galsaza.view.pagesdevcenter.device_unity_test.EventRebootMessage;
import com.galsaza.view.pagesdevcenter.device_unity_test.FragDevRebootUnitTest;
import config.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.registry.Registry;

public class UpnpDeviceManager {

    private static UpnpDeviceManager instance = new UpnpDeviceManager();

    /**
     * Instance field initializers run before this body, so devices already exists and poller is
     * still null here. The static maps declared after instance are still null while this runs, so
     * the constructor must not use them.
     */
    private UpnpDeviceManager() {
        if (poller == null){
            poller = new PlayStatusPoller(devices);
            poller.start();
        }
    }

    public static UpnpDeviceManager getInstance() {
        return instance;
    }

    public static ConcurrentHashMap<String, String> pendingIds = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, DeviceItem> deviceCache = new ConcurrentHashMap<>();
    /**
     * uuid -> IP
     */
    public static ConcurrentHashMap<String, String> ipByUuid = new ConcurrentHashMap<>();

    /**
     * devStatus uuid -> device key
     */
    public static ConcurrentHashMap<String, String> statusUuidToKey = new ConcurrentHashMap<>();

    public static boolean initialized = false;
    /**
     * - 设备缓存<br>
     * - Devices cache
     */

    // key-value: uuid-DeviceItem
    // note: do some manipulations need to lock
    private LinkedHashMap<String, DeviceItem> devices = new LinkedHashMap<String, DeviceItem>();
    /**
     * The poller thread takes this same lock through getInstance().lock() when it snapshots the
     * map.
     */
    private ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }

    /**
     * @param uuid     设备的uuid
     * @param aDevItem 设备
     * @Description 添加设备到缓存中<br>
     * ----Add a device to the cache.
     */
    public void addDeviceByUuid(String uuid, DeviceItem aDevItem) {
        // A null item, or one whose pendSlave lacks "master", is ignored and no notification is
        // sent.
        if (aDevItem == null)
            return;

        if (!aDevItem.pendSlave.contains("master"))
            return;

        lock.lock();
        try {
            AppLogger.verbose("UPnP", "WAUpnpDeviceManager:addDeviceItemByUuid:deviceName=" + aDevItem.ssidName + ":device add");
            // The map key is the uuid argument, while ipByUuid is keyed by aDevItem.uuid. Removal
            // clears ipByUuid by the map key, so the two stay in step only when the argument
            // equals aDevItem.uuid.
            devices.put(uuid, aDevItem);
            ipByUuid.put(aDevItem.uuid, aDevItem.IP);

            if (AppConfig.statusUuidMapEnabled) {
                if (aDevItem.devStatus != null && !TextUtils.isEmpty(aDevItem.devStatus.uuid)) {
                    statusUuidToKey.put(aDevItem.devStatus.uuid, uuid);
                }
            }

            // rebootPending is cleared after posting, so only the first device added after a
            // reboot request reports to the reboot test.
            if (AppConfig.rebootUnitTestEnabled && FragDevRebootUnitTest.rebootPending) {
                AppLogger.verbose("UPnP", "WAUpnpDeviceManager:addDeviceItemByUuid: RebootUnitTest Device Added");
                String currIP = aDevItem.IP;
                String uuid1 = aDevItem.uuid;

                EventRebootMessage msg2 = new EventRebootMessage(currIP, 4);
                msg2.setUpnp_uuid(uuid1);

                EventBus.getDefault().post(msg2);
                FragDevRebootUnitTest.rebootPending = false;
            }

            // Unlike the reboot event, this one is posted for every device added while the flag is
            // on.
            if (AppConfig.onOffLineUnitTestEnabled) {
                AppLogger.verbose("UPnP", "WAUpnpDeviceManager:addDeviceItemByUuid: OnOffLineUnitTest Device Added");
                EventDevOnlineMessage msg = new EventDevOnlineMessage();
                msg.setDevIP(aDevItem.IP);
                String uuid2 = aDevItem.uuid;
                msg.setStatus(4);
                msg.setUuid(uuid2);
                EventBus.getDefault().post(msg);

            }

            // Runs on the calling thread while the lock is still held.
            DeviceActions.setTimezone(aDevItem);
        } finally {
            lock.unlock();
        }
        RightFragObservable.getInstance().notifyDeviceAdded();

        // The upgrade check is posted to the main thread 2000 ms later, after the lock is
        // released; it keeps its reference to aDevItem even if the device is removed in the
        // meantime.
        if (AppConfig.silentUpgradeEnabled) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                upgradeIfNeeded(aDevItem);
            }, 2000);
        }
    }

    /**
     * Only devices whose devStatus.hardware is one of the two listed strings are upgraded, and the
     * callback does nothing beyond logging success or failure.
     */
    private void upgradeIfNeeded(DeviceItem aDevItem) {
        if (aDevItem == null) {
            return;
        }
        if (aDevItem.devStatus == null) {
            return;
        }
        if (aDevItem.devStatus.hardware.equals("AmlogicA113") || aDevItem.devStatus.hardware.equals("ALLWINNER-R328")) {
            SilentUpgradeAction.upgrade(aDevItem, "2:0", "5:0", new ResultCallback() {
                @Override
                public void onSuccess(Object obj) {
                    AppLogger.debug("UPnP", "WAUpnpDeviceManager:addDeviceItemByUuid:------Slience Upgrade Successfully!------");
                }

                @Override
                public void onFailure(Exception e) {
                    AppLogger.error("UPnP", "WAUpnpDeviceManager:addDeviceItemByUuid:------Slience Upgrade Failed------");
                }
            });
        }
    }



    /**
     * @param aDevItem 设备
     * @Description 添加设备到缓存中<br>
     * ----Add a device to the cache.
     */
    public void addDevice(DeviceItem aDevItem) {
        // Applies the same filter and side-map updates as addDeviceByUuid, keyed by aDevItem.uuid.
        // It posts no test events, sets no timezone, schedules no upgrade and sends no
        // RightFragObservable notification.
        if (aDevItem == null)
            return;

        if (!aDevItem.pendSlave.contains("master"))
            return;

        lock.lock();
        try {
            devices.put(aDevItem.uuid, aDevItem);
            ipByUuid.put(aDevItem.uuid, aDevItem.IP);

            if (AppConfig.statusUuidMapEnabled && aDevItem.devStatus != null && !TextUtils.isEmpty(aDevItem.devStatus.uuid)) {
                statusUuidToKey.put(aDevItem.devStatus.uuid, aDevItem.uuid);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 从缓存中移除一个设备
     * <p>
     * ----Remove a device from the cache.
     *
     *
     * @param uuid master uuid
     */
    public void removeDevice(String uuid) {
        lock.lock();
        try {
            // Resolves the argument to the first loosely matching key. The side maps are then
            // cleared by that resolved key and by the removed item's devStatus uuid.
            for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
                final String rfMASTERuuid = entry.getKey();
                if (!uuidMatches(uuid, rfMASTERuuid))
                    continue;
                uuid = rfMASTERuuid;
                break;
            }

            DeviceItem item = devices.remove(uuid);
            ipByUuid.remove(uuid);

            if (AppConfig.statusUuidMapEnabled && item != null && item.devStatus != null && !TextUtils.isEmpty(item.devStatus.uuid)) {
                statusUuidToKey.remove(item.devStatus.uuid);
            }

        } finally {
            lock.unlock();
        }
        // Sent even when nothing was removed.
        RightFragObservable.getInstance().notifyDeviceRemoved();
    }

    public void removeDeviceFully(String uuid) {
        // Acts only when the reboot unit test is enabled; otherwise it returns without touching
        // any cache.
        if (!AppConfig.rebootUnitTestEnabled) return;

        if (StringUtils.isEmpty(uuid)) {
            return;
        }

        // Removes by exact key, without loose matching, and sends no observable notification.
        removeDeviceOnly(uuid);

        ServiceManager.getInstance().removeServices(uuid);

        // The Device is read before DeviceModelStore drops it, because the registry removal below
        // needs that reference.
        final Device val = DeviceModelStore.getInstance().getDevice(uuid);

        DeviceModelStore.getInstance().removeDevice(uuid);

        unregisterFromRegistry(val);
    }

    /**
     * A null device, or a Device that is neither local nor remote, passes both instanceof checks
     * without a match, so nothing is removed. Registry exceptions are printed and swallowed.
     */
    private void unregisterFromRegistry(Device device) {
        // remove from upnp registry
        Registry registry = WAApplication.instance.serviceController.getRegistry();
        if (registry != null) {
            try {
                if (device instanceof LocalDevice) {
                    registry.removeDevice((LocalDevice) device);
                } else if (device instanceof RemoteDevice) {
                    registry.removeDevice((RemoteDevice) device);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes an exact key from devices and from the side maps without notifying anyone; an
     * unknown uuid leaves everything unchanged.
     */
    public void removeDeviceOnly(String uuid) {
        lock.lock();
        try {
            DeviceItem item = devices.remove(uuid);
            ipByUuid.remove(uuid);

            if (AppConfig.statusUuidMapEnabled) {
                if (item != null && item.devStatus != null && !TextUtils.isEmpty(item.devStatus.uuid)) {
                    statusUuidToKey.remove(item.devStatus.uuid);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Requires pendSlave to equal "master" exactly, while adding only requires it to contain
     * "master", so a stored device with a longer pendSlave is left out of this list.
     */
    public List<DeviceItem> getMasterDevices() {
        List<DeviceItem> devList = new ArrayList<>();
        lock.lock();
        for (DeviceItem aDeviceItem : devices.values()) {
            if (aDeviceItem.pendSlave.equals("master")) {
                devList.add(aDeviceItem);
            }
        }
        lock.unlock();
        return devList;

    }

    /**
     * Compares the exact key only, with no uuid normalization.
     */
    public boolean containsDevice(DeviceItem aItem) {
        return devices.containsKey(aItem.uuid);
    }

    // syncronize
    public DeviceItem findDeviceByUuid(String key) {
        lock.lock();
        String targetUuid = key;
        for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
            final String _uuid = entry.getKey();
            if (!uuidMatches(key, _uuid))
                continue;
            targetUuid = _uuid;
            break;
        }
        DeviceItem item = devices.get(targetUuid);
        lock.unlock();
        return item;
    }

    /**
     * Example: "uuid:AB-CD-12" becomes "ABCD12"; case is kept here and lowercased later in
     * uuidMatches.
     */
    public String normalizeUuid(String uuid) {
        if (StringUtils.isEmpty(uuid))
            return "";

        String new_uuid = new String(uuid);
        if (uuid.contains("uuid:"))
            new_uuid = uuid.replaceAll("uuid:", "");
        if (new_uuid.contains("-"))
            new_uuid = new_uuid.replaceAll("-", "");
        return new_uuid;
    }

    /**
     * Empty input on either side never matches. Otherwise the result is true when either
     * normalized, lowercased string contains the other, as with "abcd12" and "uuid:ABCD-12-99".
     */
    public boolean uuidMatches(String uuid, String rfMASTERuuid) {
        if (StringUtils.isEmpty(uuid) || StringUtils.isEmpty(rfMASTERuuid))
            return false;

        // 目标uuid和当前Map的key，转化，再逐一比对
        String uuid_normalized = normalizeUuid(uuid);
        String slaveuuid_normalized = normalizeUuid(rfMASTERuuid);
        return uuid_normalized.toLowerCase().contains(slaveuuid_normalized.toLowerCase())
                || slaveuuid_normalized.toLowerCase().contains(uuid_normalized.toLowerCase());
    }

    // syncronize
    public List<DeviceItem> getDeviceList() {
        lock.lock();

        // The copy is taken under the lock, so the caller may iterate it while the map changes.
        List<DeviceItem> dlist = new ArrayList<DeviceItem>();
        dlist.addAll(devices.values());

        lock.unlock();
        return dlist;
    }

    // syncronize
    public int getDeviceCount() {
        lock.lock();
        try {
            return devices.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * @Description 如果有设备则为true，否则false<br>
     * ----True if there are devices, otherwise false.
     */
    public boolean hasDevices() {
        return devices.size() > 0;
    }

    /**
     * @Description 清除所有设备<br>
     * ----Clear all devices
     */
    public void clearDevices() {
        lock.lock();
        try {
            devices.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The flag is checked only after each sleep, so one more status check can still run. Nothing
     * restarts the thread, since it is created only in the constructor.
     */
    public void stopPoller() {
        if (poller != null) {
            poller.requestStop();
        }
    }

    PlayStatusPoller poller;
    /**
     * Holds the manager's own map rather than a copy, so each cycle sees the current devices.
     */
    private static class PlayStatusPoller extends Thread {
        private LinkedHashMap<String, DeviceItem> devices;
        /**
         * Declared volatile so that a requestStop call from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        public PlayStatusPoller(LinkedHashMap<String, DeviceItem> devices) {
            this.devices = devices;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                try {
                    // An interrupt only cuts the sleep short and the loop carries on, so stopping
                    // requires requestStop.
                    Thread.sleep(8 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                checkPlayStatus();
            }
        }

        private void checkPlayStatus() {
            Collection<DeviceItem> tmp = devices.values();

            boolean playing = false;
            DeviceItem[] snapshot;
            UpnpDeviceManager.getInstance().lock();
            try {
                // Copies the values under the manager lock, so the scan below works on a stable
                // array while adds and removes go on.
                snapshot = tmp.toArray(new DeviceItem[0]);
            } finally {
                UpnpDeviceManager.getInstance().unlock();
            }
            for (DeviceItem aDeviceItem : snapshot) {
                if (aDeviceItem != null) {
                    // playing becomes true as soon as any device reports "PLAYING". With no
                    // devices, or none playing, onIdle is called on every cycle.
                    if (aDeviceItem.devInfoExt.getDlnaPlayStatus() != null) {
                        if (aDeviceItem.devInfoExt.getDlnaPlayStatus().equals("PLAYING")) {
                            playing = true;
                            break;
                        }
                    }
                }
            }

            MenuSlideManager.getInstance().getPlmState().setPlaying(playing);
            if (playing) {
                PlaybackStateManager.getInstance().onPlaying();
            } else {
                PlaybackStateManager.getInstance().onIdle();
            }

        }
        public void requestStop() {
            running = false;
        }
    }

    /**
     * Compares MACs after turning dashes into colons and uppercasing both sides, so
     * "aa-bb-cc-dd-ee-ff" matches "AA:BB:CC:DD:EE:FF". Devices without devStatus or a MAC are
     * skipped, and an empty argument returns null.
     */
    public DeviceItem findDeviceByMac(String aMac) {
        if (TextUtils.isEmpty(aMac))
            return null;

        DeviceItem dstdev = null;
        lock();
        for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
            DeviceItem aDevice = entry.getValue();
            if (aDevice.devStatus != null && !TextUtils.isEmpty(aDevice.devStatus.mac) && aDevice.devStatus.mac.replace("-", ":").toUpperCase().equals(aMac.replace("-", ":").toUpperCase())) {
                dstdev = aDevice;
                break;
            }
        }
        unlock();
        return dstdev;
    }

    /**
     * Returns the first device in insertion order with exactly this IP, or null; an empty argument
     * returns null without locking.
     */
    public DeviceItem findDeviceByIp(String aIp) {
        if (TextUtils.isEmpty(aIp))
            return null;

        DeviceItem dstdev = null;
        lock();
        for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
            DeviceItem aDevice = entry.getValue();
            if (TextUtils.equals(aDevice.IP, aIp)) {
                dstdev = aDevice;
                break;
            }
        }
        unlock();
        return dstdev;
    }

}
