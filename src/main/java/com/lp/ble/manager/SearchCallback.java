/*
 * Receives the devices found by searchDevices and the scan's success.
 */
package com.lp.ble.manager;

import com.lp.ble.packet.DeviceInfo;

public interface SearchCallback{
    void onSuccess();

    void onDeviceFound(DeviceInfo deviceInfo);
}
