package com.galsaza.utils;

import config.AppConfig;

/**
 * Start-up chores of the app's own storage.
 */
public class AppInitUtils {

    /** Makes sure the log folder exists. */
    public static void init() {
        FileUtils.ensureDir(AppConfig.logDirectory);
    }
}
