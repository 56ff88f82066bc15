/*
 * Fills the shared step layout with a power-on message and routes its only button through onNext,
 * so a tap and any direct onNext call lead to the same step.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Asks the user to power the speaker on, then asks the Wi-Fi password.
 */
public class FragEasyPoweredSpeakerNotice extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_power_on_the_speaker");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // Goes straight to the password step; this page does no speaker search or check.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }
}
