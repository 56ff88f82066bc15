package com.assist;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the online-assist library's OnlineAssist: keeps the speakers being tracked (by
 * uuid, with their IP address) and tells whether an address answers on the network.
 */
public class OnlineAssist {

    private static final int PING_TIMEOUT_MS = 1000;
    private static final Map<String, String> TRACKED = new ConcurrentHashMap<String, String>();

    private OnlineAssist() {
    }

    /** Starts tracking the speaker; a later call for the same uuid replaces its address. */
    public static void startTracking(String ip, String uuid) {
        if (ip != null && uuid != null) {
            TRACKED.put(uuid, ip);
        }
    }

    public static void stopTracking(String uuid) {
        if (uuid != null) {
            TRACKED.remove(uuid);
        }
    }

    /** Whether the address answers within a second; false for a bad or silent address. */
    public static boolean isAvailableByPing(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(ip).isReachable(PING_TIMEOUT_MS);
        } catch (IOException e) {
            return false;
        }
    }
}
