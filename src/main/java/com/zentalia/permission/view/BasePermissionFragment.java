/*
 * Helpers shared by the permission screens: each fragment swap lands in
 * R.id.rl_permission_container, hasPermission checks one runtime permission, and finishHost closes
 * the hosting activity.
 */
package com.zentalia.permission.view;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zentalia.base.LPFragment;
import com.galsaza.AudioCast.R;

public class BasePermissionFragment extends LPFragment {
    protected void openFragment(Fragment f, boolean isBack) {
        openFragment(f, isBack, null);
    }

    protected void openFragment(Fragment f, boolean isBack, String animType) {
        showFragment(f, R.id.rl_permission_container, isBack, null);
    }

    /**
     * Returns false while detached, so a detached fragment reads every permission as missing.
     */
    protected boolean hasPermission(String permission) {
        if (getActivity() == null)
            return false;

        int pSD = ActivityCompat.checkSelfPermission(getActivity(), permission);
        return pSD == PackageManager.PERMISSION_GRANTED;
    }

    protected void finishHost() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
