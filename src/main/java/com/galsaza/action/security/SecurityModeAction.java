package com.galsaza.action.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the security mode ("http", "https", "https 2.0", ...) that a newly set-up speaker
 * reported, by its address.
 */
public class SecurityModeAction {

    private static final Map<String, String> MODES = new ConcurrentHashMap<>();

    public static void setSecurityMode(String ip, String mode) {
        if (ip == null) {
            return;
        }
        MODES.put(ip, mode == null ? "" : mode);
    }
}
