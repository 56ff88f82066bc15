package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct mode: the phone goes back to the home network, then the speaker is looked for there.
 */
public class FragDirectAlmostDone_Android_O extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Almost_done", "adddevice_Please_connect_the_phone_to_your_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_RESEARCH);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNextStep();
    }
}
