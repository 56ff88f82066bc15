package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Second step of fabriq direct setup: the speaker network step.
 */
public class FragFabriqDirectStep2 extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Connect_the_phone_to_the_speaker_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
    }
}
