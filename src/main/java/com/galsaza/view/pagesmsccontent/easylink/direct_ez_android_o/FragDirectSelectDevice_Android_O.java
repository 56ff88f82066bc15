package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.directez3.FragDirectEZ3SelectDevice;

/**
 * Direct mode, first step: the phone joins the speaker's own network in Wi-Fi settings; next
 * chooses the home network.
 */
public class FragDirectSelectDevice_Android_O extends FragDirectEZ3SelectDevice {

    public FragDirectSelectDevice_Android_O() {
        super("adddevice_Select_your_device", LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_CHOOSE_NETWORK);
    }
}
