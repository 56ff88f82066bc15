package com.galsaza.common.passthrough;

import com.galsaza.action.log.LogHelper;
import com.galsaza.view.pagesdevcenter.equalizersettings.command.EqualizerCommand;
import com.galsaza.view.pagesdevcenter.equalizersettings.event.EqStatusEvent;
import com.zentalia.uart.client.PlayerClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives what a speaker sends back over its pass-through (UART) connection, writes it to the
 * app log under the speaker's UUID and posts each equalizer report in it ("MCU+PAS+S",
 * "MCU+PAS+", "MCU+EQS+") as an {@link EqStatusEvent}.
 */
public class PassThroughListener implements PlayerClient.DataListener {

    private final String uuid;

    public PassThroughListener(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public void onReceive(String data) {
        LogHelper.AppLogger.info("UART", "pass-through " + uuid + ": " + data);
        for (String part : data.split("&")) {
            String command = part.trim() + "&";
            if (command.startsWith("MCU+PAS+S")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+PAS+S", EqualizerCommand.parseSValue(command)));
            } else if (command.startsWith("MCU+PAS+")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+PAS+", EqualizerCommand.parsePasValue(command)));
            } else if (command.startsWith("MCU+EQS+")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+EQS+", EqualizerCommand.parseEqValue(command)));
            }
        }
    }
}
