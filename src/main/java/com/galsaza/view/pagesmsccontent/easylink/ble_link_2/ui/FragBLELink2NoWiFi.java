package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.lp.ble.packet.DeviceInfo;

/**
 * The phone has no Wi-Fi network to give the chosen speaker: the button opens the Wi-Fi
 * settings, and once the phone is on a network the password page for that speaker follows.
 */
public class FragBLELink2NoWiFi extends FragBLELink2Base {

    private DeviceInfo device;

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflateStep(inflater, "adddevice_Wi_Fi_Setup", "adddevice_Please_turn_on_Wi_Fi");
        showStepButton(rootView, R.id.vsetup_primary, "adddevice_Wi_Fi_Settings", v -> openWifiSettings());
        return rootView;
    }

    @Override
    public void onWifiConnected() {
        FragBLELink2InputPassword frag = new FragBLELink2InputPassword();
        frag.setDevice(device);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(frag, true);
    }
}
