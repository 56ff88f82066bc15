package com.lp.ble;

import android.bluetooth.BluetoothGatt;

/**
 * Events of one BLE connection as a setup page or manager hears them: connecting, connected,
 * ready for commands, each response, failures and the disconnect. Every event is optional, so a
 * listener implements only those it acts on.
 */
public interface BleConnectCallback {

    default void onStartConnect() {
    }

    default void onConnectSuccess(BluetoothGatt gatt, int status) {
    }

    /**
     * Services found and notifications on: commands can be written.
     */
    default void onReady() {
    }

    default void onResponse(int code, String response) {
    }

    /**
     * The connection could not be made, after the retries.
     */
    default void onConnectFail(Exception e) {
    }

    /**
     * The connection was made but the speaker's service or characteristic was not found.
     */
    default void onFailed(int code, String message) {
    }

    default void onDisConnected(boolean isActive, BluetoothGatt gatt, int status) {
    }
}
