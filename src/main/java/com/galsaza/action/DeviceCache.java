package com.galsaza.action;

import com.galsaza.model.DeviceItem;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;

/**
 * Puts a changed speaker (e.g. after a rename) back into the app's device lists: a master into
 * the speaker list, a slave into the slave list.
 */
public class DeviceCache {

    public void saveDevice(String uuid, DeviceItem device) {
        if (device == null) {
            return;
        }
        if (device.pendSlave != null && device.pendSlave.contains("master")) {
            UpnpDeviceManager.getInstance().addDevice(device);
        } else {
            SlaveDeviceManager.getInstance().addDevice(uuid, device);
        }
    }
}
