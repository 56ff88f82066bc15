/*
 * Wraps one PlayerClient, created in the constructor with onReceive as its callback for incoming
 * text; start and close go straight to that client. Each command is PREFIX plus a suffix, sent as
 * one text. Replies are scanned for brightness reports, and each report becomes a light status for
 * MenuSlideManager.
 */
package com.galsaza.utils.mcu.lumisound;

import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.utils.mcu.youzhuan.MCUYZHCommandIDEnum;
import com.galsaza.utils.mcu.youzhuan.MCUYZHCommandStatus;
import com.zentalia.uart.client.PlayerClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a speaker's light through its UART pass-through port. Commands are MCU pass-through
 * texts ("MCU+PAS+LIGHT+BRI+060&", "...+ON&", "...+OFF&", "...+MODE+001&", "...+GET&"); a
 * brightness report the MCU sends back ("...LIGHT+BRI+060&") reaches the menu observers as a
 * light status.
 */
public class SocketCommThread {
    private static final String PREFIX = "MCU+PAS+LIGHT+";
    /**
     * Searched anywhere in the reply text, so a reply with several brightness reports yields one
     * status for each.
     */
    private static final Pattern BRIGHTNESS = Pattern.compile("LIGHT\\+BRI\\+(\\d{1,3})");
    private static final int MIN_BRIGHTNESS = 1;
    private static final int MAX_BRIGHTNESS = 100;

    private final PlayerClient client;

    public SocketCommThread(String uuid, String ip, Integer port) {
        // A null port is passed on as 0.
        client = new PlayerClient(uuid, ip, port == null ? 0 : port, this::onReceive);
    }

    public void start() {
        client.start();
    }

    public void close() {
        client.close();
    }

    public void turnOn() {
        client.sendCommand(PREFIX + "ON&");
    }

    public void turnOff() {
        client.sendCommand(PREFIX + "OFF&");
    }

    public void setBrightness(int brightness) {
        // %03d pads to three digits: 60 is sent as "MCU+PAS+LIGHT+BRI+060&", and 1 as
        // "...BRI+001&".
        client.sendCommand(PREFIX + String.format("BRI+%03d&", brightness));
    }

    public void setMinBrightness() {
        setBrightness(MIN_BRIGHTNESS);
    }

    public void setMaxBrightness() {
        setBrightness(MAX_BRIGHTNESS);
    }

    public void setLightMode(String mode) {
        client.sendCommand(PREFIX + "MODE+" + mode + "&");
    }

    public void queryStatus() {
        client.sendCommand(PREFIX + "GET&");
    }

    private void onReceive(String data) {
        Matcher m = BRIGHTNESS.matcher(data);
        while (m.find()) {
            // The group holds at most three digits, so parseInt can't overflow; the value is
            // passed on as read, from 0 to 999.
            int progress = Integer.parseInt(m.group(1));
            MenuSlideManager.getInstance().notifyYouzhuanStatus(new MCUYZHCommandStatus(MCUYZHCommandIDEnum.CMD_LIGHT, progress));
        }
    }
}
