package com.galsaza.view.pagesdevconfig;

import android.os.Bundle;

import com.galsaza.app.WAApplication;

/**
 * The firmware upgrade page for a speaker that must be upgraded: the device handed over in
 * WAApplication.forceUpgradeDevice becomes the selected device, then the upgrade page runs.
 */
public class DeviceForceUpgradeActivity extends DeviceUpgradeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (WAApplication.instance.forceUpgradeDevice != null) {
            WAApplication.instance.selectedDevice = WAApplication.instance.forceUpgradeDevice;
        }
        super.onCreate(savedInstanceState);
    }
}
