package com.zentalia.uart.client;

/**
 * Hands the UART client's log lines to the listener the app sets; without one they are dropped.
 */
public class UartLogger {
    private static UartLogListener listener;

    public static void setLogListener(UartLogListener logListener) {
        listener = logListener;
    }

    public static void log(String tag, String msg) {
        UartLogListener l = listener;
        if (l != null) {
            l.log(tag, msg);
        }
    }
}
