package com.galsaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id under which this app installation reports statistics: a random id made on first use and
 * kept in the app's preferences.
 */
public class DeviceIdUtils {

    private static final String PREFS = "device_id";
    private static final String KEY = "id";

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
