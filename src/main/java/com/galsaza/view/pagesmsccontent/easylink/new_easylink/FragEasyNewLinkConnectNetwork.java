package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork;

/**
 * Asks the user to put the phone back on the home network; once connected the speaker search
 * starts.
 */
public class FragEasyNewLinkConnectNetwork extends FragEasyLinkConnectNetwork {

    public FragEasyNewLinkConnectNetwork() {
        super(LinkDeviceAddActivity.STEPLINK.LINK_NEW_DEVICES_SEARCH);
    }
}
