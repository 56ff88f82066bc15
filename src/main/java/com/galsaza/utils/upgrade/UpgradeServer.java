package com.galsaza.utils.upgrade;

/**
 * The firmware update server the app asks about forced upgrades. Its base URL is kept here
 * only; the system property "audiocast.upgrade.server" (or {@link #setBaseUrl}) points it
 * elsewhere, e.g. at a server on this machine.
 */
public final class UpgradeServer {
    private static final String DEFAULT_BASE_URL = "http://fwupdate.new-host.example:8020/";
    private static String baseUrl = System.getProperty("audiocast.upgrade.server", DEFAULT_BASE_URL);

    private UpgradeServer() {
    }

    /** The base URL, always ending in "/". */
    public static String getBaseUrl() {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
