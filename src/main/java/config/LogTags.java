/*
 * Builds the list of log tag names fresh on each call, so a caller can change the returned list
 * without affecting later calls.
 */
package config;

import java.util.ArrayList;

public interface LogTags {

    static ArrayList<String> getLogTags() {
        ArrayList<String> logTag = new ArrayList<>();

        // Fifteen tags follow, kept in this insertion order.
        logTag.add("DeviceLifecycle");
        logTag.add("UPnP");
        logTag.add("Subscribe");
        logTag.add("AVTransport");
        logTag.add("RenderingControl");
        logTag.add("PlayQueue");
        logTag.add("OTA");
        logTag.add("Media-Server");
        logTag.add("Log-Tag");
        logTag.add("UI");
        logTag.add("Wi-Fi");
        logTag.add("MCU");
        logTag.add("Location");
        logTag.add("DirectConnect");
        logTag.add("Device");

        return logTag;
    }
}
