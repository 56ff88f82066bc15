/*
 * Tells the user which networks the speaker can join. The Next button, and the header's next
 * through onNext, then go to the LINK_DIRECT_SELECT_DEVICE step, the same step the direct
 * introduction page leads to.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.edge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Notes that the speaker only joins 2.4 GHz networks, then the speaker network step.
 */
public class FragDirect2_4G extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both strings are SkinStrings keys; the layout is the shared frag_setup_step, so only
        // these texts set this page apart from the introduction page.
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Only_2_4GHz_networks_are_supported");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // This does nothing when the host is not a LinkDeviceAddActivity or the fragment is
        // detached.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }
}
