package com.galsaza.common.passthrough;

import com.galsaza.action.log.LogHelper;
import com.zentalia.uart.client.PlayerClient;

/**
 * Receives what a speaker sends back over its pass-through (UART) connection and writes it to the
 * app log under the speaker's UUID.
 */
public class PassThroughListener implements PlayerClient.DataListener {

    private final String uuid;

    public PassThroughListener(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void onReceive(String data) {
        LogHelper.AppLogger.info("UART", "pass-through " + uuid + ": " + data);
    }
}
