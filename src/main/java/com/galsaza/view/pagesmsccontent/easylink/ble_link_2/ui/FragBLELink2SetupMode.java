package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * First BLE setup page: the user puts the speaker into setup mode, then the Bluetooth permission
 * page follows. Back leaves setup.
 */
public class FragBLELink2SetupMode extends FragBLELink2Base {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Put_the_speaker_into_setup_mode");
        showStepButton(rootView, R.id.vsetup_primary, "adddevice_Next", v -> onNext());
        return rootView;
    }

    @Override
    public void onNext() {
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(new FragBLELink2BTPermission(), true);
    }

    @Override
    public void onBackPressed() {
        cancelSetup();
    }
}
