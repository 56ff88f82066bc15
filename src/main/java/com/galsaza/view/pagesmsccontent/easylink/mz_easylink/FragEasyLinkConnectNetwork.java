package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Asks the user to put the phone back on the home network; once it is connected the speaker
 * search starts. The other such pages of setup are this page with their own search step.
 */
public class FragEasyLinkConnectNetwork extends FragEasyLinkBackBase {

    private final LinkDeviceAddActivity.STEPLINK searchStep;

    public FragEasyLinkConnectNetwork() {
        this(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
    }

    /** A page that goes on to the given search step. */
    protected FragEasyLinkConnectNetwork(LinkDeviceAddActivity.STEPLINK searchStep) {
        this.searchStep = searchStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_connect_the_phone_to_your_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(searchStep);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNext();
    }
}
