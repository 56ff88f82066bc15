package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3): the phone left the speaker's network; once back on it the networks are
 * listed.
 */
public class FragDirectEZ3AnotherNetwork extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Connect_the_phone_to_the_speaker_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNextStep();
    }
}
