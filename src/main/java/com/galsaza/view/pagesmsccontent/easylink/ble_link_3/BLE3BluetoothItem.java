/*
 * Serializable pair of a scanned BLE device and a time value defaulting to zero.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_3;

import com.lp.ble.packet.DeviceInfo;

import java.io.Serializable;

public class BLE3BluetoothItem implements Serializable {
    public DeviceInfo bluetoothDevice;
    public long time = 0;
}
