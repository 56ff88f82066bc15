package com.zentalia.lpmdpkit.utils;

import android.os.Build;

/**
 * Names the platform the kit runs on, for the play-source names in DeviceConstants.
 */
public class PlatformInfo {

    /**
     * The Android release of this phone, e.g. "14".
     */
    public static String getPlatformSuffix() {
        return Build.VERSION.RELEASE;
    }
}
