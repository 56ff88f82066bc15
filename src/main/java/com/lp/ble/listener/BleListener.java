package com.lp.ble.listener;

/**
 * Takes the BLE library's setup events for the app's log and statistics.
 */
public interface BleListener {

    void logEvent(String module, String level, String action);

    void logEvent(String tag, String action);
}
