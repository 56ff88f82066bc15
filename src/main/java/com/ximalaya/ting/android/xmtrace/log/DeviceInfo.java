package com.ximalaya.ting.android.xmtrace.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * What a trace record tells about the phone: the app's version and channel, the model, the
 * locale, and the last known place (unknown parts stay empty, the place 0, 0).
 */
public class DeviceInfo {

    public static String carrier = "";
    public static String city = "";
    public static String country = Locale.getDefault().getCountry();
    public static String language = Locale.getDefault().getLanguage();

    private static double latitude;
    private static double longitude;

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's distribution channel: the "channel" meta-data of its manifest. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : channel.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getProvince(Context context) {
        return "";
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /** { latitude, longitude } of the last known place. */
    public static double[] getLocation(Context context) {
        return new double[]{latitude, longitude};
    }
}
