package com.zentalia.amazonmusic_library.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Puts an Amazon Music page in place of what a frame shows.
 */
public class FragmentUtils {

    /** Replaces the frame's content with the page, on the back stack when addToBackStack is set. */
    public static void replace(FragmentActivity activity, int frameId, Fragment fragment, boolean addToBackStack) {
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(frameId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }
}
