package com.zentalia.uart.client;

/**
 * Receives the log lines of the UART pass-through client.
 */
public interface UartLogListener {
    void log(String tag, String msg);
}
