package com.lp.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Connection events of BleServiceManager: start, connected (services found and notifications on),
 * errors with a code, failure after the retries, and the disconnect.
 */
public interface ConnectCallback {

    void onStart();

    void onConnected(BluetoothGatt gatt, int status);

    void onError(int code, String message);

    void onFailure(Exception e);

    void onDisconnected(boolean isActive, BluetoothGatt gatt, int status);
}
