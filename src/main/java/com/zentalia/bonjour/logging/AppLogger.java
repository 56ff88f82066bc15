package com.zentalia.bonjour.logging;

import android.util.Log;

/**
 * Log lines of the Bonjour library. Each line goes to the registered LogCallback when one is
 * set (the app forwards it to its own log), and to the Android log otherwise.
 */
public class AppLogger {

    /**
     * Receives every log line of the library, with its tag.
     */
    public interface LogCallback {
        void onLog(String tag, String content);
    }

    private static volatile LogCallback logCallback;

    public static void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void info(String tag, String content) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.onLog(tag, content);
        } else {
            Log.i(tag, content);
        }
    }

    public static void error(String tag, String content) {
        LogCallback callback = logCallback;
        if (callback != null) {
            callback.onLog(tag, content);
        } else {
            Log.e(tag, content);
        }
    }
}
