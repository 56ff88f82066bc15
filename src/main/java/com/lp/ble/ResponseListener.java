package com.lp.ble;

/**
 * Receives the speaker's answers to BLE commands, and the timeout of a command that got none.
 */
public interface ResponseListener {

    void onResponse(int code, String response);

    /**
     * A command got no answer in time. Listeners that wait for no particular command ignore it.
     */
    default void onTimeout(int code) {
    }
}
