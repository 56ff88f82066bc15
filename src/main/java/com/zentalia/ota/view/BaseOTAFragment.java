package com.zentalia.ota.view;

import androidx.fragment.app.Fragment;

import com.zentalia.base.LPFragment;
import com.galsaza.AudioCast.R;

/**
 * Base for the OTA pages. Every page shown through it goes into rl_ota_container of the hosting
 * layout.
 */
public class BaseOTAFragment extends LPFragment {
    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        showFragmentWithTag(fragment, addToBackStack, null);
    }

    protected void showFragmentWithTag(Fragment fragment, boolean addToBackStack, String tag) {
        showFragment(fragment, R.id.rl_ota_container, addToBackStack, tag);
    }

    /**
     * Exit OTA flow.
     * {@link DeviceUpgradeActivity} goes to the rename page when it was opened from setup,
     * otherwise it finishes itself.
     */
    protected void exitOtaFlow() {
        // Outside DeviceUpgradeActivity this does nothing, and the current page stays open.
        if (getActivity() != null && getActivity() instanceof DeviceUpgradeActivity) {
            ((DeviceUpgradeActivity) getActivity()).finishOta();
        }
    }
}
