/*
 * Wraps one speaker's BleServiceManager and turns its ConnectCallback events into
 * BleConnectCallback events. connect installs a ResponseListener that forwards every response to
 * the caller's callback, so a caller gets both connection events and responses through one object.
 * The forwarder is the only listener this class owns: connect replaces it and disconnect removes
 * it, while listeners added through addListener stay with the manager until removed. Commands and
 * Wi-Fi requests go straight to the manager, and their answers come back through these listeners.
 */
package com.lp.ble;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.callback.BleWriteCallback;
import com.lp.ble.packet.DeviceInfo;

/**
 * One speaker's BLE link as the setup managers use it: a BleServiceManager whose connection
 * events are passed on as BleConnectCallback events, with every response forwarded as well.
 */
public class BleConnector {

    private final BleServiceManager manager;
    private ResponseListener forwarder;

    public BleConnector(DeviceInfo device) {
        manager = new BleServiceManager(device);
    }

    public void connect(final BleConnectCallback callback) {
        // Drops the forwarder of an earlier connect; without this, a second connect would deliver
        // each response twice, once to the old callback and once to the new.
        if (forwarder != null) {
            manager.removeListener(forwarder);
        }
        forwarder = new ResponseListener() {
            @Override
            public void onResponse(int code, String response) {
                if (callback != null) {
                    callback.onResponse(code, response);
                }
            }
        };
        manager.addListener(forwarder);
        manager.connect(new ConnectCallback() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStartConnect();
                }
            }

            @Override
            public void onConnected(BluetoothGatt gatt, int status) {
                // The manager reports onConnected only once services are found and notifications
                // are on, so commands can be written at once and onReady follows straight after.
                if (callback != null) {
                    callback.onConnectSuccess(gatt, status);
                    callback.onReady();
                }
            }

            @Override
            public void onError(int code, String message) {
                // A link that opened but lacked the speaker's service or characteristic arrives as
                // onError and becomes onFailed; a link that never opened arrives as onFailure and
                // becomes onConnectFail.
                if (callback != null) {
                    callback.onFailed(code, message);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onConnectFail(e);
                }
            }

            @Override
            public void onDisconnected(boolean isActive, BluetoothGatt gatt, int status) {
                if (callback != null) {
                    callback.onDisConnected(isActive, gatt, status);
                }
            }
        });
    }

    public void addListener(ResponseListener listener) {
        manager.addListener(listener);
    }

    public void removeListener(ResponseListener listener) {
        manager.removeListener(listener);
    }

    public void writeCommand(int code, String command, BleWriteCallback callback) {
        manager.writeCommand(code, command, callback);
    }

    public void writeText(String text, BleWriteCallback callback) {
        manager.writeText(text, callback);
    }

    /**
     * Asks the speaker to scan for Wi-Fi networks; the list arrives as response 4103.
     */
    public void startWifiScan() {
        manager.startWifiScan();
    }

    /**
     * Hands the speaker a network to join; the outcome arrives as response 4102.
     */
    public void setupWifi(String ssid, String password, int wpaAuth, int wpaCipher) {
        manager.setupWifi(ssid, password, wpaAuth, wpaCipher);
    }

    public void disconnect() {
        // Clearing the forwarder first means nothing reaches the old callback after disconnect,
        // and a later connect finds no forwarder to remove.
        if (forwarder != null) {
            manager.removeListener(forwarder);
            forwarder = null;
        }
        manager.disconnect();
    }
}
