package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Explains that the speaker joins the phone's Wi-Fi network, then asks its password.
 */
public class FragEasyLinkNetWorkConfig extends FragEasyLinkBackBase {

    /**
     * In the new setup flow the speaker-mode choice comes before the password.
     */
    private boolean newUi;

    public void setNewUi(boolean newUi) {
        this.newUi = newUi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Network_configuration", "adddevice_The_speaker_needs_your_Wi_Fi");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        showStep(newUi ? LinkDeviceAddActivity.STEPLINK.LINK_DEVICE_MODE
                : LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }
}
