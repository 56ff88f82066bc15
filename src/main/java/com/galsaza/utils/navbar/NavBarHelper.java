/*
 * NavBarInfo looks up the platform's own dimension resources by name in the "android" package,
 * reading the orientation once when it is made, so an info kept across a rotation still reports
 * the old bar. NavBarHelper creates those infos with the activity's theme attached. It also sets
 * window flags and bar colours on the activity's window.
 */
package com.galsaza.utils.navbar;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar and navigation bar of an activity's window: their sizes, and making them
 * translucent or coloured.
 */
public class NavBarHelper {

    /** Where the navigation bar sits. */
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_RIGHT = 1;

    /** The bars' sizes on this device. */
    public static class NavBarInfo {
        private final Resources resources;
        private final boolean landscape;
        private Resources.Theme theme;

        NavBarInfo(Resources resources) {
            this.resources = resources;
            // Fixed at construction; getHeight and getPosition both depend on it.
            this.landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        private int dimen(String name) {
            int id = resources.getIdentifier(name, "dimen", "android");
            // getIdentifier returns 0 when no such resource exists, and the size is then 0 rather
            // than an exception.
            return id == 0 ? 0 : resources.getDimensionPixelSize(id);
        }

        /** The navigation bar's height (its width when it sits at the right), in pixels. */
        public int getHeight() {
            // In landscape the bar is taken to sit at the right, so its width is the size that
            // matters; in portrait its height is used.
            return dimen(landscape ? "navigation_bar_width" : "navigation_bar_height");
        }

        /** {@link #POSITION_BOTTOM} or {@link #POSITION_RIGHT}. */
        public int getPosition() {
            return landscape ? POSITION_RIGHT : POSITION_BOTTOM;
        }

        /** The status bar's height in pixels; with withActionBar, the action bar's is added. */
        public int getStatusBarHeight(boolean withActionBar) {
            int height = dimen("status_bar_height");
            if (withActionBar) {
                android.util.TypedValue tv = new android.util.TypedValue();
                // Without the activity's theme, a fresh theme from the resources is used; if that
                // can't resolve actionBarSize, only the status bar height is returned.
                Resources.Theme t = theme != null ? theme : resources.newTheme();
                if (t.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    // Converts the attribute's packed dimension into pixels for this display's
                    // density before adding it.
                    height += android.util.TypedValue.complexToDimensionPixelSize(tv.data, resources.getDisplayMetrics());
                }
            }
            return height;
        }
    }

    private final Activity activity;

    public NavBarHelper(Activity activity) {
        this.activity = activity;
    }

    public NavBarInfo getNavBarInfo() {
        NavBarInfo info = new NavBarInfo(activity.getResources());
        // Set after construction so that getStatusBarHeight(true) resolves the action bar size
        // against the activity's own theme.
        info.theme = activity.getTheme();
        return info;
    }

    public NavBarInfo getConfig() {
        return getNavBarInfo();
    }

    public void setStatusBarTranslucent(boolean translucent) {
        setFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, translucent);
    }

    public void setNavBarTranslucent(boolean translucent) {
        setFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, translucent);
    }

    public void setStatusBarColor(int color) {
        Window window = activity.getWindow();
        // The window paints the colour given to setStatusBarColor only while this flag is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public void setNavBarColor(int color) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /**
     * Used by both translucent setters: true adds the flag, false clears it, and the window's
     * other flags are left as they are.
     */
    private void setFlag(int flag, boolean on) {
        Window window = activity.getWindow();
        if (on) {
            window.addFlags(flag);
        } else {
            window.clearFlags(flag);
        }
    }
}
