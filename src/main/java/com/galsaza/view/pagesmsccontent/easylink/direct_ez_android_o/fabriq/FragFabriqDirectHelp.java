package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

/**
 * Help for fabriq direct setup; the button returns to setup.
 */
public class FragFabriqDirectHelp extends FragDirectLinkBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Help", "adddevice_How_to_connect_to_the_speaker_network");
        showStepButton(root, R.id.vsetup_primary, "adddevice_OK", v -> onNextStep());
        return root;
    }

    @Override
    public void onNextStep() {
        goBack();
    }
}
