package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Waits for the newly set up speaker to report on the network, then opens the main screen.
 */
public class FragBLECheckUpgradeStatus extends FragBLEBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflateStep(inflater, "adddevice_Checking_for_updates", "adddevice_Checking_the_speaker_firmware");
        showStepProgress(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        startDeviceSearch(30, false,
                () -> finishSetup(),
                () -> finishSetup());
    }
}
