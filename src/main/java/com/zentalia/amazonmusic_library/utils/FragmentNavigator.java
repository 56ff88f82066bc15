package com.zentalia.amazonmusic_library.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows an Amazon Music page over the one in a frame, so that going back returns to it.
 */
public class FragmentNavigator {

    /** Adds the page to the frame, on the back stack when addToBackStack is set. */
    public static void showFragment(FragmentActivity activity, int frameId, Fragment fragment, boolean addToBackStack) {
        if (activity == null) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(frameId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }
}
