/*
 * Forwards log calls to one process-wide listener; calls made before a listener is set, or after
 * it is set to null, are silently dropped.
 */
package com.zentalia.lpmdpkit.utils;

import com.zentalia.lpmdpkit.log.LogListener;

public class LogDelegate {
    private static LogListener listener;

    /**
     * Replaces any previous listener.
     */
    public static void setListener(LogListener listener) {
        LogDelegate.listener = listener;
    }

    public static void info(String tag, String message) {
        if (listener != null) {
            listener.info(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (listener != null) {
            listener.debug(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if (listener != null) {
            listener.error(tag, message);
        }
    }
}
