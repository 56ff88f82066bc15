/*
 * Base activity that swaps fragments into a container. The short showFragment form delegates to
 * the long one with no back-stack entry. The long form replaces whatever the container holds and
 * adds slide animations once the manager already has fragments.
 */
package com.zentalia.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsaza.AudioCast.R;

import java.util.List;

public class LPActivity extends FragmentActivity {

    protected void showFragment(Fragment fragment, int container_id) {
        showFragment(fragment, container_id, false, null);
    }

    protected void showFragment(Fragment fragment, int container_id, boolean addToBackStack, String backstackName) {
        FragmentManager manager = getSupportFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;

        List<Fragment> fragments = manager.getFragments();
        // Animations are set only when the manager already holds a fragment, so the very first
        // fragment appears without a transition.
        if (fragment != null && fragments.size() > 0)
            transaction.setCustomAnimations(R.anim.frag_anim_left_in, R.anim.frag_anim_left_out, R.anim.frag_anim_right_in, R.anim.frag_anim_right_out);

        transaction.replace(container_id, fragment);
        if (addToBackStack) transaction.addToBackStack(backstackName);
        // commitAllowingStateLoss lets the commit proceed even after the activity has saved its
        // state, but the change can then be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
