/*
 * Reports provisioning progress with the device's raw message, or an error.
 */
package com.lp.ble.manager;

public interface ConnectCallback {
    void onConnectResult(BLEConnectApResult connectResult,String message);
    void onError(Exception e);
}
