/*
 * Eagerly created singleton that keeps two overlay flags in the private "overlay_info"
 * SharedPreferences file. These are "show_overlay", which defaults to false, and
 * "lock_screen_widget_status". Every call goes through the nested OverlayPrefs helper, which
 * fetches the preferences from WAApplication.instance each time. That instance must therefore
 * already exist.
 */
package com.galsaza.lock;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

public class OverlayManager {
    /**
     * Built during class initialization, so getInstance never returns null and needs no locking.
     */
    private static OverlayManager instance = new OverlayManager();

    private OverlayManager() {
    }

    public static OverlayManager getInstance() {
        return instance;
    }

    public boolean isOverlayShown() {
        // 通过SharedPreferences读取是否显示的值
        return OverlayPrefs.isShowOverlay();
    }

    public void setOverlayShown(boolean shown) {
        // 通过SharedPreferences存储是否显示的值
        OverlayPrefs.saveOverlayInfo(shown);

    }

    public void setLockWidgetStatus(boolean status) {
        OverlayPrefs.saveLockWidgetStatus(status);
    }

    private static class OverlayPrefs {
        /**
         * Reassigned on every save or read, so it only holds whatever instance was fetched last.
         * saveLockWidgetStatus does not touch it.
         */
        private static SharedPreferences prefs;

        public static void saveOverlayInfo(boolean isShowOverlay) {
            prefs = WAApplication.instance.getSharedPreferences("overlay_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // No clear() here, so "lock_screen_widget_status" is kept.
            editor.putBoolean("show_overlay", isShowOverlay);
            // commit() writes synchronously and blocks the caller until the value is persisted.
            editor.commit();
        }

        public static boolean isShowOverlay() {
            prefs = WAApplication.instance.getSharedPreferences("overlay_info", Context.MODE_PRIVATE);
            // A key that was never saved reads as false, so the overlay counts as hidden until
            // setOverlayShown(true) runs.
            return prefs.getBoolean("show_overlay", false);
        }

        public static void saveLockWidgetStatus(boolean show) {
            SharedPreferences sp = WAApplication.instance.getSharedPreferences("overlay_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("lock_screen_widget_status", show);
            editor.commit();
        }
    }
}
