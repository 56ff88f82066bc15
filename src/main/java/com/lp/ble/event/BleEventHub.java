package com.lp.ble.event;

/**
 * Holds the one page that hears BLE setup events, and hands the events to it.
 */
public class BleEventHub {

    /**
     * The page side of the hub.
     */
    public interface Callback {
        void logEvent(String module, String level, String action);
    }

    private static Callback callback;

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    public static void post(String module, String level, String action) {
        if (callback != null) {
            callback.logEvent(module, level, action);
        }
    }
}
