package com.galsaza.utils;

/**
 * Switches of this app build that are not part of {@link config.AppConfig}.
 */
public class AppFlags {
    /** Whether the optional flag-driven parts of the screens are on; off in this build. */
    public static boolean enabled = false;
}
