/*
 * One newui setup step whose primary button runs onNext, which moves to LINK_2P4G. It keeps no
 * state, and it differs from FragEasyLinkSpeakerCompatible only in the body text key.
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
 * Lets the user confirm a compatible speaker, then shows the 2.4 GHz note.
 */
public class FragEasyLinkSelectCompatible extends FragEasyLinkBackBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Compatible_speakers", "adddevice_Choose_your_speaker");
        showStepButton(root, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return root;
    }

    @Override
    public void onNext() {
        // Same target as FragEasyLinkSpeakerCompatible, so both compatibility pages lead into the
        // 2.4 GHz note.
        showStep(LinkDeviceAddActivity.STEPLINK.LINK_2P4G);
    }
}
