package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkPwd;

/**
 * Asks the password of the phone's Wi-Fi network, the one the speaker will join, then shows the
 * WPS step.
 */
public class FragEasyLinkInputPwd extends FragEasyNewLinkPwd {

    public FragEasyLinkInputPwd() {
        super(LinkDeviceAddActivity.STEPLINK.LINK_STEP_WPS);
    }
}
