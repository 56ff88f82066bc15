package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3), first step: the phone joins the speaker's network; next lists the networks.
 * The other speaker-network pages of direct setup are this page with their own title and step.
 */
public class FragDirectEZ3SelectDevice extends FragDirectLinkBase {

    private final String titleKey;
    private final LinkDeviceAddActivity.STEPLINK nextStep;

    public FragDirectEZ3SelectDevice() {
        this("adddevice_Select_your_device", LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
    }

    /** A speaker-network page with the given title that goes on to the given step. */
    protected FragDirectEZ3SelectDevice(String titleKey, LinkDeviceAddActivity.STEPLINK nextStep) {
        this.titleKey = titleKey;
        this.nextStep = nextStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, titleKey, "adddevice_Connect_the_phone_to_the_speaker_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        showStep(nextStep);
    }
}
