package com.lp.ble.util;

import java.util.Locale;

/**
 * The text form of the first BLE setup protocol (devices without the 2.0 frame format).
 */
public class Protocol {

    /**
     * The Wi-Fi command of protocol 1.0: SSID and password, each as hex text.
     */
    public static String buildCommand(String ssid, String password) {
        return "LP0.1:NETCFG:SSID:" + Crypto.encrypt(ssid) + ":PWD:" + Crypto.encrypt(password);
    }

    /**
     * The phone's country code sent to the speaker.
     */
    public static String getCode() {
        return Locale.getDefault().getCountry();
    }
}
