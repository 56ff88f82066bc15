package com.galsaza.common.passthrough;

import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesdevcenter.equalizersettings.command.EqualizerCommand;
import com.galsaza.view.pagesdevcenter.equalizersettings.event.EqStatusEvent;
import com.galsaza.view.pagesdevcenter.iotlightsetting.homenetwerks.HomeNetworksResponse;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.BrightnessEvent;
import com.zentalia.uart.client.PlayerClient;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives what a speaker sends back over its pass-through (UART) connection, writes it to the
 * app log under the speaker's UUID, keeps its light report ("MCU+PAS+{...}") in a
 * {@link HomeNetworksResponse} and posts its power as a {@link BrightnessEvent}, keeps its bass,
 * treble, virtual surround and midnight values ("MCU+PAS+B02", "T-4", "V01", "M00") on its
 * {@link DeviceItem} for the bass and treble page, and posts each equalizer report in it
 * ("MCU+PAS+S", "MCU+PAS+", "MCU+EQS+") as an {@link EqStatusEvent}.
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
            if (command.startsWith("MCU+PAS+{")) {
                HomeNetworksResponse status = new HomeNetworksResponse(uuid);
                status.updateResponse(command);
                if (HomeNetworksResponse.light_power_type.equals(status.type)) {
                    EventBus.getDefault().post(new BrightnessEvent(1, 1,
                            HomeNetworksResponse.POWER_ON.equals(status.light_power), status.percentage));
                }
            } else if (command.matches("MCU\\+PAS\\+[BTVM]-?\\d+&")) {
                DeviceItem device = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
                int value = Integer.parseInt(command.substring(9, command.length() - 1));
                if (device != null) {
                    device.bass_trebleResult = command;
                    switch (command.charAt(8)) {
                        case 'B': device.bassValue = value; break;
                        case 'T': device.trebleVlue = value; break;
                        case 'V': device.vsValue = value; break;
                        default: device.mValue = value;
                    }
                }
            } else if (command.startsWith("MCU+PAS+S")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+PAS+S", EqualizerCommand.parseSValue(command)));
            } else if (command.startsWith("MCU+PAS+")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+PAS+", EqualizerCommand.parsePasValue(command)));
            } else if (command.startsWith("MCU+EQS+")) {
                EventBus.getDefault().post(new EqStatusEvent(uuid, "MCU+EQS+", EqualizerCommand.parseEqValue(command)));
            }
        }
    }
}
