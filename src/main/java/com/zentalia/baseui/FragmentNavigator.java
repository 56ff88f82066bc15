/*
 * Static helpers for fragment navigation, either at activity level or inside a parent fragment's
 * child manager. Child fragments go into the parent's fragment_root container and are given their
 * parent. Each add or replace returns early on null arguments and can push a nameless back-stack
 * entry. goBack chooses between popping the child stack in trial mode and the activity's back
 * press otherwise, and clearChildBackStack empties a child stack.
 */
package com.zentalia.baseui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zentalia.lpmsrecyclerview.R;
import com.zentalia.playlist.PlaylistContext;

public class FragmentNavigator {
    public static void replaceChildFragment(Fragment parentFragment, BaseFragment fragment, boolean addToBackStack) {
        if( parentFragment == null || fragment == null) return;

        FragmentManager manager = parentFragment.getChildFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;
        // The parent is set before the transaction is committed, so the child already knows its
        // parent when its lifecycle starts.
        fragment.setParentFragment(parentFragment);

        // The parent's view must contain an R.id.fragment_root container, or the transaction fails
        // when it executes.
        transaction.replace(R.id.fragment_root, fragment);
        if (addToBackStack) transaction.addToBackStack((String)null);
        transaction.commitAllowingStateLoss();
    }

    public static void addFragment(FragmentActivity activity, Fragment fragment, int container_id, boolean addToBackStack) {
        if( activity == null || fragment == null) return;

        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;

        transaction.add(container_id, fragment);
        if (addToBackStack) transaction.addToBackStack((String)null);
        // Plain commit throws if called after the activity has saved its state, whereas the
        // replace helpers use commitAllowingStateLoss.
        transaction.commit();
    }

    public static void replaceFragment(FragmentActivity activity, Fragment fragment, int container_id, boolean addToBackStack) {
        if( activity == null || fragment == null) return;

        FragmentManager manager = activity.getSupportFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;

        transaction.replace(container_id, fragment);
        if (addToBackStack) transaction.addToBackStack((String)null);
        transaction.commitAllowingStateLoss();
    }

    public static void addChildFragment(Fragment parentFragment, BaseFragment fragment, boolean addToBackStack) {
        if( parentFragment == null || fragment == null) return;

        FragmentManager manager = parentFragment.getChildFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;
        fragment.setParentFragment(parentFragment);
        transaction.add(R.id.fragment_root, fragment);
        if (addToBackStack) transaction.addToBackStack((String)null);
        transaction.commit();
    }

    /**
     * In trial mode this pops the fragment's own child stack, which does nothing when that stack
     * is empty; otherwise it forwards to the host activity's back press.
     */
    public static void goBack(Fragment fragment) {
        if( PlaylistContext.isTrialActive ){
            popChildBackStack(fragment);
        }else{
            if( fragment != null ) {
                fragment.getActivity().onBackPressed();
            }
        }
    }

    public static void popChildBackStack(Fragment fragment) {
        if( fragment == null) return;
        if( fragment.getChildFragmentManager() == null) return;
        // Returning early on an empty stack avoids enqueuing a pop that has nothing to remove.
        if (fragment.getChildFragmentManager().getBackStackEntryCount() <= 0) return;
        fragment.getChildFragmentManager().popBackStack();       //在Fragment中，需要用getChildFragmentManager()来获取FragmentManager
    }

    /**
     * Being static synchronized, concurrent clears lock the FragmentNavigator class and run one at
     * a time.
     */
    public static synchronized void clearChildBackStack(Fragment fragment) {
        if( fragment == null) return;
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager == null) return;

        // The loop repeats while getBackStackEntryCount() is above zero; if it stops early on an exception, which is
        // printed, one pop of the whole stack is enqueued.
        while (manager != null && manager.getBackStackEntryCount() > 0) {
            try {
                // Pops synchronously, so the count in the loop condition reflects each pop right
                // away.
                manager.popBackStackImmediate();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // The count can only be above zero here after the loop broke on an exception, because a
        // completed loop leaves it at zero.
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            try {
                manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
