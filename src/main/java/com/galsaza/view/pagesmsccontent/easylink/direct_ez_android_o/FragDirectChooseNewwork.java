/*
 * Direct mode page that asks for the home Wi-Fi password, keeps it with the phone's network, then
 * moves to the almost-done step.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct mode: asks the home network and its password for the speaker.
 */
public class FragDirectChooseNewwork extends FragDirectLinkBase {

    private EditText passwordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Choose_your_network", "adddevice_Please_enter_the_Wi_Fi_password");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNextStep());
        passwordInput = showStepInput(root);
        return root;
    }

    @Override
    public void onNextStep() {
        hideKeyboard(passwordInput);
        // The password is taken as typed, without trimming, so leading and trailing spaces stay
        // part of it. It is kept before the step changes.
        keepPhoneNetwork(passwordInput.getText().toString());
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_ALMOST_DONE);
    }
}
