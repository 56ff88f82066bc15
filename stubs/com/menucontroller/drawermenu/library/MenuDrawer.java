package com.menucontroller.drawermenu.library;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the side menu library's MenuDrawer, for the sizes the app reads from it: the
 * screen's size, and the size of the side menu, which takes four fifths of the screen's width
 * and leaves the rest (the padding) showing the content beside it.
 */
public class MenuDrawer {

    private static final float MENU_WIDTH_FRACTION = 0.8f;

    private MenuDrawer() {
    }

    /** The size of the screen in pixels. */
    public static class DisplayUtils {

        public static int getWidth(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels;
        }

        public static int getHeight(Context context) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.heightPixels;
        }
    }

    /** The size of the side menu in pixels. */
    public static class Metrics {

        public static int getMenuWidth(Context context) {
            return (int) (DisplayUtils.getWidth(context) * MENU_WIDTH_FRACTION);
        }

        public static int getMenuHeight(Context context) {
            return DisplayUtils.getHeight(context);
        }

        /** The width of the content left showing beside the open menu. */
        public static int getMenuPadding(Context context) {
            return DisplayUtils.getWidth(context) - getMenuWidth(context);
        }
    }
}
