/*
 * Converts dp to whole pixels using the system display metrics; the int overload widens to float,
 * and the cast truncates, so 1.5 pixels becomes 1.
 */
package com.galsaza.view.custom_view.scrollpicker.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dp values to pixels.
 */
public class DensityUtil {
    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
