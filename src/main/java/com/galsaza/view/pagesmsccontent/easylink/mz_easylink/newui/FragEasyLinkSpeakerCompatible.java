/*
 * One newui setup step: the view is the title key, the body key and one primary button, whose
 * click runs onNext and moves setup to LINK_2P4G. The page keeps no state of its own.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Shows which speakers can be set up here, then the 2.4 GHz note.
 */
public class FragEasyLinkSpeakerCompatible extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Compatible_speakers", "adddevice_Is_your_speaker_compatible");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // Shares the LINK_2P4G target with FragEasyLinkSelectCompatible.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_2P4G);
    }
}
