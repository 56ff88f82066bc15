/*
 * One new_easylink setup step: onCreateView builds the page from two text keys and a primary
 * button, and the button's onNext moves the flow to LINK_NEW_SET_CONNECT_NETWORK, which
 * FragEasyNewLinkConnectNetwork handles. It keeps no state.
 */
package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Shows that the speaker takes the network settings; next asks the phone back onto the home
 * network.
 */
public class FragEasyNewLinkDeviceWiFiSetting extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_The_speaker_is_setting_up_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // Goes to the new_easylink connect step, not the mz_easylink one.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_NEW_SET_CONNECT_NETWORK);
    }
}
