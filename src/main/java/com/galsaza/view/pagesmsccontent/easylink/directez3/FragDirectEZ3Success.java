package com.galsaza.view.pagesmsccontent.easylink.directez3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Direct setup (EZ3) succeeded; done opens the main screen.
 */
public class FragDirectEZ3Success extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Connected", "adddevice_The_speaker_is_connected");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Done", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        finishSetup();
    }
}
