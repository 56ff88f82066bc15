package com.galsaza.utils;

import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;

/**
 * What is done with a speaker's properties once they are read: its address is remembered by its
 * UUID and the speaker is logged.
 */
public class DeviceInfoUtils {

    public static void handleDeviceInfo(DeviceItem device) {
        if (device == null || device.uuid == null) {
            return;
        }
        if (device.IP != null) {
            UpnpDeviceManager.ipByUuid.put(device.uuid, device.IP);
        }
        LogHelper.AppLogger.info("UPnP", "device info: name=" + device.Name + " ip=" + device.IP + " uuid=" + device.uuid);
    }
}
