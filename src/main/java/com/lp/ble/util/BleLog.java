package com.lp.ble.util;

import android.util.Log;

/**
 * Log output of the BLE setup library: debug and error lines under a tag, to the Android log.
 */
public class BleLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
