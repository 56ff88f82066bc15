/*
 * Holds platform name strings computed once at class load, plus a separator string that can be
 * reassigned.
 */
package com.zentalia.lpmdpkit;

import com.zentalia.lpmdpkit.utils.PlatformInfo;

public final class DeviceConstants {
    public static final String PLATFORM_NAME = "Android_" + PlatformInfo.getPlatformSuffix();

    public static final String REMOTE_LOCAL_NAME = PLATFORM_NAME + "_RemoteLocal";

    public static String SEPARATOR = "_#~";
}
