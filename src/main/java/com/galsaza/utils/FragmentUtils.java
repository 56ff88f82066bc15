package com.galsaza.utils;

import android.app.Activity;

/**
 * Chores of a fragment that goes away.
 */
public class FragmentUtils {

    /** Puts the keyboard away from the fragment's activity. */
    public static void releaseActivity(Activity activity) {
        ActivityUtils.cleanUp(activity);
    }
}
