/*
 * Reuses the shared step layout and button helpers inherited through the fabriq base, whose
 * productVariant field this page does not read; the one button leads through onNext to the
 * password step.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Second step of adding a fabriq speaker: setup mode, then the Wi-Fi password.
 */
public class FragFabriqEasyLinkAddStep2 extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Put_the_speaker_into_setup_mode");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // Same password step as the non-fabriq flow, with no fabriq-specific branch.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }
}
