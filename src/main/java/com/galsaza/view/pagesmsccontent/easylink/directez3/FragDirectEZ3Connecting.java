package com.galsaza.view.pagesmsccontent.easylink.directez3;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectResearch_Android_O;

/**
 * Direct setup (EZ3): waits up to 60 s for the speaker on the home network.
 */
public class FragDirectEZ3Connecting extends FragDirectResearch_Android_O {

    public FragDirectEZ3Connecting() {
        super("adddevice_Connecting", "adddevice_Connecting_the_speaker_to_Wi_Fi",
                LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_SUCCESS,
                LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ3_CONNECT_FAILED);
    }
}
