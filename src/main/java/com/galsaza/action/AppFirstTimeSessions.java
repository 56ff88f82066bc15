/*
 * Keeps four app-wide boolean flags in SharedPreferences: whether to auto-show the upgrade dialog,
 * whether this is the first run, whether the help guide should show, and whether a device is
 * connected. The public static methods only delegate to private nested holders, each bound to its
 * own preferences file, and each holder opens that file when it is first used. Writes use commit,
 * so they finish synchronously before the setter returns.
 */
package com.galsaza.action;

import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

import java.io.Serializable;

public class AppFirstTimeSessions implements Serializable {
    public static void saveAutoShowUpgradeDlg(boolean flag) {
        AutoUpgradeDlgPrefs.setShowUpgrade(flag);
    }

    public static boolean getAutoShowUpgradeDlg() {
        return AutoUpgradeDlgPrefs.getShowUpgrade();
    }

    public static void saveAppRunFirstStatus(boolean flag) {
        AppStatusPrefs.setFirstStart(flag);
    }

    public static boolean getAppRunFirstStatus() {
        return AppStatusPrefs.isFirstStart();
    }

    public static void saveOnceHelpGuide(boolean flag) {
        HelpGuidePrefs.setHelpOnce(flag);
    }

    public static boolean isOnceHelpGuide() {
        return HelpGuidePrefs.isHelpOnce();
    }

    public static void setConnectDevice(boolean isConnect) {
        AppStatusPrefs.setConnectDev(isConnect);
    }

    public static boolean getConnectDevice() {
        return AppStatusPrefs.isConnectDev();
    }

    /**
     * The preferences field is set during class initialization, which happens on first call, so
     * WAApplication.instance must exist by then; mode 0 is private mode.
     */
    private static class AutoUpgradeDlgPrefs {
        final static SharedPreferences prefs = WAApplication.instance.getSharedPreferences("auto_upgrade_dlg", 0);

        public static void setShowUpgrade(boolean status) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("show upgrade", status);
            editor.commit();
        }

        public static boolean getShowUpgrade() {
            // Defaults to true, so the dialog shows until false has been saved.
            return prefs.getBoolean("show upgrade", true);
        }
    }

    private static class HelpGuidePrefs {
        final static SharedPreferences prefs = WAApplication.instance.getSharedPreferences("help_once_guide", 0);

        public static void setHelpOnce(boolean first) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("help_once", first);
            editor.commit();
        }

        public static boolean isHelpOnce() {
            // Defaults to true until a value is stored.
            return prefs.getBoolean("help_once", true);
        }
    }

    private static class AppStatusPrefs {
        /**
         * One file holds two unrelated keys, the first-start flag and the connect flag.
         */
        final static SharedPreferences prefs = WAApplication.instance.getSharedPreferences("app_status_shared", 0);

        public static void setFirstStart(boolean first) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_start", first);
            editor.commit();
        }

        public static boolean isFirstStart() {
            // Defaults to true, so a fresh install reports a first run until false is saved.
            return prefs.getBoolean("first_start", true);
        }

        public static void setConnectDev(boolean flag) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connnect_dev", flag);
            editor.commit();
        }

        public static boolean isConnectDev() {
            // Unlike the other flags, this one defaults to false.
            return prefs.getBoolean("connnect_dev", false);
        }
    }
}
