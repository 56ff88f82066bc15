/*
 * Keeps one boolean permission-visibility flag in its own SharedPreferences file, read and written
 * through static methods. The nested holder opens the file on first use, writes commit
 * synchronously, and reads default to true.
 */
package com.galsaza.action;

import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

public class PermissionSession implements Serializable {
    public static void savePermissionVisible(boolean flag) {
        PermissionPrefs.setPermissionStatus(flag);
    }

    public static boolean getPermissionVisible() {
        return PermissionPrefs.getPermissionStatus();
    }

    private static class PermissionPrefs {
        final static SharedPreferences prefs = WAApplication.instance.getSharedPreferences("app_permission_shared", 0);

        public static void setPermissionStatus(boolean status) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("permission_status", status);
            editor.commit();
        }

        public static boolean getPermissionStatus() {
            // Returns true until false has been stored.
            return prefs.getBoolean("permission_status", true);
        }
    }
}
