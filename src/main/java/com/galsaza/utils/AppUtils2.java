package com.galsaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's own IPv4 address on the local network (where the speakers fetch phone music from)
 * and the playback settings the user chose.
 */
public class AppUtils2 {

    private static final String PREFS = "app_settings";

    /** The phone's first non-loopback IPv4 address; "127.0.0.1" when it has none. */
    public static String getLocalIp(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
            // No interface could be read; fall through to loopback.
        }
        return "127.0.0.1";
    }

    public static String getHostAddress(Context context) {
        return getLocalIp(context);
    }

    public static String getIpAddress(Context context) {
        return getLocalIp(context);
    }

    public static String getConnectionServer(Context context) {
        return getLocalIp(context);
    }

    /** The streaming quality the user chose ("play_quality"), null when none was chosen. */
    public static String getPlayQuality(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString("play_quality", null);
    }

    public static String getSourceExtra(Context context) {
        return getPlayQuality(context);
    }
}
