/*
 * Runs a BLE search for speakers in setup mode while the page is resumed and stops it on pause.
 * The found flag lets only one outcome move the page on. The first speaker found opens the device
 * list, and a search that finishes with nothing found opens the no-devices page.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.manager.SearchCallback;
import com.lp.ble.packet.DeviceInfo;

/**
 * Searches for speakers in setup mode over BLE. The first speaker found opens the device list;
 * a search that ends with none opens the no-device page.
 */
public class FragBLELink2Searching extends FragBLELink2Base {

    /**
     * Set by the first speaker found, so later finds and the end of the search do not open a
     * second page.
     */
    private boolean found;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Searching", "adddevice_Searching_for_speakers");
        showStepProgress(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume because each resume starts a fresh search.
        found = false;
        BleServiceManager.getInstance().searchDevices(new SearchCallback() {
            @Override
            public void onSuccess() {
                // onSuccess marks the end of the search. isAdded keeps a late callback from
                // replacing pages after this one has left.
                if (!found && isAdded()) {
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(new FragBLELink2NoDevices(), true);
                }
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                if (!found && isAdded()) {
                    found = true;
                    ((LinkDeviceAddActivity) getActivity()).replaceFragment(new FragBLELink2DeviceList(), true);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here matches the start in onResume, so no search keeps running while the page
        // is hidden.
        BleServiceManager.getInstance().stopSearch();
    }
}
