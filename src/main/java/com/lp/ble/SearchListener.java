package com.lp.ble;

import com.lp.ble.packet.DeviceInfo;

/**
 * Results of a BLE search: each speaker found, then the end of the search.
 */
public interface SearchListener {

    void onDeviceFound(DeviceInfo device);

    void onSuccess();
}
