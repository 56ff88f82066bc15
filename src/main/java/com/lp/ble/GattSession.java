package com.lp.ble;

import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;

/**
 * One open GATT link of BleServiceManager: the device, the service and characteristic found on
 * it, and whether the speaker speaks the legacy protocol (below 1.0.4).
 */
public class GattSession {

    public boolean legacyProtocol;
    private BleDevice device;
    private String serviceUuid;
    private String characteristicUuid;

    public GattSession(BleDevice device, String serviceUuid, String characteristicUuid) {
        this.device = device;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    /**
     * Writes data to the session's characteristic, split into packets as FastBle's split write
     * size allows.
     */
    public void write(byte[] data, BleWriteCallback callback) {
        com.clj.fastble.BleManager.getInstance().write(device, serviceUuid, characteristicUuid, data, callback);
    }

    /**
     * Drops the link's references once it is closed.
     */
    public void release() {
        device = null;
        serviceUuid = null;
        characteristicUuid = null;
        legacyProtocol = false;
    }
}
