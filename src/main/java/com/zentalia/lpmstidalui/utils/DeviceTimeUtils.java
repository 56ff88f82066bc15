/*
 * Holds two flags computed once at class load by reflecting on android.os.Build, plus a formatter
 * that turns seconds into clock text. If reflection fails, for example off Android, the matching
 * flag stays false.
 */
package com.zentalia.lpmstidalui.utils;

import java.lang.reflect.Field;

public class DeviceTimeUtils {

    /**
     * true if android.os.Build.ID can be read and is not null
     */
    public static final boolean hasBuildId;
    /**
     * true if android.os.Build.PRODUCT is "google_sdk" or "sdk"
     */
    public static final boolean isEmulator;

    static {
        boolean hasBuild;
        boolean isEmu = false;
        try {
            Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass("android.os.Build");
            Field field = clazz.getField("ID");
            hasBuild = field.get(null) != null;
        } catch (Exception e) {
            hasBuild = false;
        }
        hasBuildId = hasBuild;
        try {
            // Any failure here, including a missing class or field, leaves isEmu false.
            String prop = (String) Thread.currentThread().getContextClassLoader().loadClass("android.os.Build").getField("PRODUCT").get(null);
            isEmu = "google_sdk".equals(prop) || "sdk".equals(prop);
        } catch (Exception e) {
        }
        isEmulator = isEmu;
    }

    //返回值：00:01:23
    public static String formatDuration(long duration) {
        String time = "";
        // The duration is in seconds. 3725 gives hh 1, mm 2, ss 5 and so "01:02:05". 125 gives
        // "02:05". Values of 100 hours or more print every hour digit.
        long hh = duration / 3600;
        long mm = duration % 3600 / 60;
        long ss = duration % 60;
        if (hh > 0) {
            time = (hh < 10 ? "0" : "") + hh + ":" + (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
        } else {
            time = (mm < 10 ? "0" : "") + mm + ":" + (ss < 10 ? "0" : "") + ss;
        }
        return time;
    }
}
