/*
 * Opening page of direct-only setup: a step page with one Next button. The button and the header's
 * next (through onNext) both move the host to the LINK_DIRECT_SELECT_DEVICE step.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * First page of direct-only setup, then the speaker network step.
 */
public class FragDirectDeviceList extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Add_device", "adddevice_Choose_your_speaker");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // showStep acts only while the fragment is attached to a LinkDeviceAddActivity; otherwise
        // the tap does nothing.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }
}
