/*
 * Static helpers that read and write the "Tidal_Data" SharedPreferences file through the context
 * held by TidalManager, which must be available before any call. Objects are stored as JSON
 * strings via GsonUtils.toJson3. Every write goes through apply, so it is visible in memory at
 * once and reaches disk later.
 */
package com.zentalia.lpmstidal.utils;

import android.content.SharedPreferences;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmstidal.TidalManager;

public class TidalPrefs {
    public static void putObject(String key, Object object2) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, GsonUtils.toJson3(object2));
        edit.apply();
    }

    public static String getString3(String key) {
        // Returns an empty string when the key is absent.
        return TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0).getString(key, "");
    }    public static void putString(String key, String value) {
        SharedPreferences sharedPreferences = TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences sharedPreferences = TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static long getLong2(String key) {
        // Returns -1 for a missing key, so a stored -1 can't be told apart from no value.
        return TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0).getLong(key, -1);
    }

    public static void putInt(String key, int i) {
        SharedPreferences sharedPreferences = TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(key, i);
        edit.apply();
    }

    public static int getInt(String key) {
        SharedPreferences sharedPreferences = TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0);
        // The catch covers a key that holds a non-int value, which makes getInt throw; such a key,
        // like a missing one, reads as -1.
        try {
            return sharedPreferences.getInt(key, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }



    public static void remove2(String key) {
        TidalManager.getInstance().getContext().getSharedPreferences("Tidal_Data", 0).edit().remove(key).apply();
    }
}
