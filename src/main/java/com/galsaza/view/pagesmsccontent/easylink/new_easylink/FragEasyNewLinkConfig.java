package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConfig;

/**
 * Waits while the speaker joins the network: a new speaker is success, none within 90 s failure.
 */
public class FragEasyNewLinkConfig extends FragEasyLinkConfig {

    public FragEasyNewLinkConfig() {
        super(LinkDeviceAddActivity.STEPLINK.LINK_NEW_SUCCESS, LinkDeviceAddActivity.STEPLINK.LINK_NEW_FAILED);
    }
}
