package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * The phone has no Wi-Fi: the button opens the Wi-Fi settings, and once connected setup asks the
 * password.
 */
public class FragEasyLinkNoWifi extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_turn_on_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNext();
    }
}
