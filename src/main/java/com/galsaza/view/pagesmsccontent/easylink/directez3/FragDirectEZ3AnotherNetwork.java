package com.galsaza.view.pagesmsccontent.easylink.directez3;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Direct setup (EZ3): the phone left the speaker's network; once back on it the networks are
 * listed.
 */
public class FragDirectEZ3AnotherNetwork extends FragDirectEZ3SelectDevice {

    public FragDirectEZ3AnotherNetwork() {
        super("adddevice_Wi_Fi_Setup", LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CHOOSE_APLIST);
    }

    /**
     * The phone is on a Wi-Fi network again: setup goes on by itself.
     */
    @Override
    public void onWifiConnected() {
        onNextStep();
    }
}
