package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.zolo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Asks the user to put the phone on the home router; once connected the speaker search starts.
 */
public class FragEasyLinkNewPhoneConnectRouterZolo extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_connect_the_phone_to_your_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        showStepButton(root, R.id.vsetup_secondary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNext();
    }
}
