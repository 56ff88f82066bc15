package com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model;

/**
 * Holds the name of the phone's own Wi-Fi network, taken before the phone moves to the
 * speaker's network, so that the hidden-network form can offer it as the default.
 */
public class SsidUtils {

    private static String phoneSsid = "";

    public static void setPhoneSsid(String ssid) {
        phoneSsid = ssid == null ? "" : ssid;
    }

    public static String defaultSsid() {
        return phoneSsid;
    }
}
