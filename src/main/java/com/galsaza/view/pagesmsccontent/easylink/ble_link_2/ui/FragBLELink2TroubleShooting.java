package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;

/**
 * Tips for a speaker that is not in the list: setup mode, distance, power. The button goes back
 * to the list.
 */
public class FragBLELink2TroubleShooting extends FragBLELink2Base {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Help", "adddevice_Speaker_not_found_tips");
        showStepButton(rootView, R.id.vsetup_primary, "adddevice_OK", v -> goBack());
        return rootView;
    }
}
