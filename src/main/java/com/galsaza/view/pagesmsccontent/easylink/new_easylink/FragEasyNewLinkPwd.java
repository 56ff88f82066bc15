package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Asks the password of the phone's Wi-Fi network, then shows the WPS step. The other password
 * pages of setup are this page with their own WPS step.
 */
public class FragEasyNewLinkPwd extends FragEasyLinkBackBase {

    private final LinkDeviceAddActivity.STEPLINK wpsStep;
    private EditText passwordInput;

    public FragEasyNewLinkPwd() {
        this(LinkDeviceAddActivity.STEPLINK.LINK_NEW_STEP_WPS);
    }

    /** A password page that goes on to the given WPS step. */
    protected FragEasyNewLinkPwd(LinkDeviceAddActivity.STEPLINK wpsStep) {
        this.wpsStep = wpsStep;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_enter_the_Wi_Fi_password");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        passwordInput = showStepInput(root);
        return root;
    }

    @Override
    public void onNext() {
        hideKeyboard(passwordInput);
        keepPhoneNetwork(passwordInput.getText().toString());
        showStep(wpsStep);
    }
}
