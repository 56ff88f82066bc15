/*
 * Last page of a successful direct setup run. The Done button and the header's next (through
 * onNext) both lead to onNextStep, which ends setup and opens the main screen.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;

/**
 * Direct mode succeeded; done opens the main screen.
 */
public class FragDirectConnectSuccess extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Connected", "adddevice_The_speaker_is_connected");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Done", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        // finishSetup acts only when the host is a LinkDeviceAddActivity; in any other host the
        // tap leaves the page open.
        finishSetup();
    }
}
