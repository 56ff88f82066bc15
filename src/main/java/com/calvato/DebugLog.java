package com.calvato;

import android.util.Log;

/**
 * Debug lines of the soft-AP setup helpers.
 */
public class DebugLog {

    private static final String TAG = "calvato";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
