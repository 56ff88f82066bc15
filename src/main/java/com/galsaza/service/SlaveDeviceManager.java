/*
 * Keeps an in-memory, insertion-ordered cache of slave devices keyed by uuid, shared through one
 * eagerly created instance and guarded by a single reentrant lock that every map-touching method
 * takes. Lookups and removal accept loosely written uuids: normalizeUuid strips "uuid:" and
 * dashes, and uuidMatches compares case-insensitively by containment in either direction, so the
 * input resolves to the first matching cache key. Adding and removing notify RightFragObservable
 * after the lock is released. The group queries collect devices whose Router or master uuid
 * loosely matches a given master uuid.
 */
package com.galsaza.service;

import android.text.TextUtils;

import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SlaveDeviceManager {

    private static SlaveDeviceManager instance = new SlaveDeviceManager();

    private SlaveDeviceManager() {
    }

    public static SlaveDeviceManager getInstance() {
        return instance;
    }

    /**
     * - 设备缓存<br>
     * - Devices cache
     */

    // key-value: uuid-DeviceItem
    // note: do some manipulations need to lock
    private LinkedHashMap<String, DeviceItem> devices = new LinkedHashMap<String, DeviceItem>();
    /**
     * Reentrant, so a caller holding it through lock() can still call the methods below, which
     * take it again on the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Lets a caller hold the lock across several calls; each lock() must be paired with an
     * unlock() on the same thread.
     */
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
    public void addDevice(String uuid, DeviceItem aDevItem) {

        // A put with an existing uuid replaces the earlier item but keeps that key's original
        // position in the LinkedHashMap order.
        lock.lock();
        AppLogger.verbose("UPnP", "WASlaveListDeviceManager:addDeviceItemByuuid: add slave into upnpDevices " + aDevItem.ssidName + ", uuid-> " + uuid);
        try {
            devices.put(uuid, aDevItem);
        } finally {
            lock.unlock();
        }
        RightFragObservable.getInstance().notifySlaveAdded();
    }

    // 需要特殊处理uuid规则
    private boolean uuidMatches(String uuid, String rfMASTERuuid) {
        // Either side empty never matches. Example: "uuid:AB-12" and "ab12xyz" normalize to "AB12"
        // and "ab12xyz"; after lowercasing, the second contains the first, so they match. Because
        // of containment, a short uuid can match several keys, and callers take the first in
        // insertion order.
        if (StringUtils.isEmpty(uuid) || StringUtils.isEmpty(rfMASTERuuid))
            return false;

        // 目标uuid和当前Map的key，转化，再逐一比对
        String uuid_normalized = normalizeUuid(uuid);
        String slaveuuid_normalized = normalizeUuid(rfMASTERuuid);
        return uuid_normalized.toLowerCase().contains(slaveuuid_normalized.toLowerCase())
                || slaveuuid_normalized.toLowerCase().contains(uuid_normalized.toLowerCase());
    }

    /**
     * 从缓存中移除一个设备
     * <p>
     * ----Remove a device from the cache. The uuid is matched loosely against the cached keys.
     *
     * @param uuid
     */
    public void removeDevice(String uuid) {
        lock.lock();
        try {
            // Resolves a loosely written uuid to the first cache key it matches; if none matches,
            // uuid stays as passed and must equal a key exactly to be removed.
            for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
                final String rfMASTERuuid = entry.getKey();
                if (!uuidMatches(uuid, rfMASTERuuid))
                    continue;
                uuid = rfMASTERuuid;
                break;
            }
            if (devices.containsKey(uuid)) {
                devices.remove(uuid);
                AppLogger.verbose("UPnP", "WASlaveListDeviceManager:addDeviceItemByuuid: remove slave into upnpDevices  , uuid-> " + uuid);
            }
        } finally {
            lock.unlock();
        }
        // Sent even when no entry was removed.
        RightFragObservable.getInstance().notifySlaveRemoved();
    }

    // 某些情形下，需要把uuid前的"uuid:"去掉，后面的"-"去掉后再比较是否包含
    private String normalizeUuid(String uuid) {
        if (StringUtils.isEmpty(uuid))
            return "";

        // Removes every "uuid:" and every dash but keeps case, which uuidMatches lowercases
        // afterwards. Example: "uuid:12-34-ab" becomes "1234ab". replaceAll treats its pattern as
        // a regex, but neither pattern has special characters.
        String new_uuid = new String(uuid);
        if (uuid.contains("uuid:"))
            new_uuid = uuid.replaceAll("uuid:", "");
        if (new_uuid.contains("-"))
            new_uuid = new_uuid.replaceAll("-", "");
        return new_uuid;
    }

    /**
     * @param uuid uuid
     * @return DeviceItem Object, or null if not found
     * @Description 通过uuid找到匹配的设备<br>
     * ----Find matching devices by uuid.
     */
    public DeviceItem getDeviceByUuid(String uuid) {
        // Uses the same key resolution as removeDevice, and returns null when neither a loose
        // match nor an exact key is cached.
        try {
            lock.lock();
            String targetUuid = uuid;
            for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
                final String _uuid = entry.getKey();
                if (!uuidMatches(uuid, _uuid))
                    continue;
                targetUuid = _uuid;
                break;
            }
            return devices.get(targetUuid);

        } finally {
            lock.unlock();
        }
    }

    /**
     * @param ip IP address of the device
     * @return DeviceItem object, or null if not found
     * @Description 通过IP地址获得设备<br>
     * ----Get the device by IP address.
     */
    public DeviceItem getDeviceByIp(String ip) {
        try {
            lock.lock();
            String key = "";
            // Takes the first entry in insertion order whose IP equals ip; TextUtils.equals also
            // counts two nulls as equal.
            for (Map.Entry<String, DeviceItem> entry : devices.entrySet()) {
                if (TextUtils.equals(entry.getValue().IP, ip)) {
                    key = entry.getKey();
                    break;
                }
            }
            return devices.get(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Collects every cached device whose Router or devStatus.master_uuid loosely matches uuid, in
     * insertion order, into a new list that the caller may change freely.
     */
    public List<DeviceItem> getGroupDevices(String uuid) {
        try {
            List<DeviceItem> listGrp = new ArrayList<>();
            lock.lock();
            // 在group中找到所有对应master的所有slave
            for (DeviceItem _deviceItem : devices.values()) {
                if (uuidMatches(_deviceItem.Router, uuid)
                        || uuidMatches(_deviceItem.devStatus.master_uuid, uuid))
                    listGrp.add(_deviceItem);
            }
            return listGrp;
        } finally {
            lock.unlock();
        }
    }
    /**
     * Applies the same filter as getGroupDevices, so it yields an equal list.
     */
    public List<DeviceItem> getRelatedDevices(String uuid) {
        try {
            List<DeviceItem> listRelate = new ArrayList<>();
            lock.lock();
            // 在group中找到所有对应master的所有slave
            for (DeviceItem _deviceItem : devices.values()) {
                if (uuidMatches(_deviceItem.Router, uuid)
                        || uuidMatches(_deviceItem.devStatus.master_uuid, uuid))
                    listRelate.add(_deviceItem);
            }
            return listRelate;
        } finally {
            lock.unlock();
        }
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
     * Returns the map's values view rather than a copy, so it reflects later adds and removes;
     * getDeviceList instead returns a copy taken under the lock.
     */
    public Collection<DeviceItem> getAllDevices() {
        lock.lock();
        try {
            return devices.values();
        } finally {
            lock.unlock();
        }
    }

    public int getDeviceCount() {
        lock.lock();
        try {
            return devices.size();
        } finally {
            lock.unlock();
        }
    }

    public List<DeviceItem> getDeviceList() {
        try {
            lock.lock();
            List<DeviceItem> devList = new ArrayList<>();
            for (DeviceItem aDeviceItem : devices.values()) {
                devList.add(aDeviceItem);
            }
            return devList;
        } finally {
            lock.unlock();
        }
    }
}
