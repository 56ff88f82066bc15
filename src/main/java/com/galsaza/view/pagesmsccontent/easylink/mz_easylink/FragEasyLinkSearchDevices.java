package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.new_easylink.FragEasyNewLinkSearchDevices;

/**
 * Looks for speakers for 2 seconds: with one found the main screen opens, else setup starts at
 * the password step.
 */
public class FragEasyLinkSearchDevices extends FragEasyNewLinkSearchDevices {

    public FragEasyLinkSearchDevices() {
        super(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
    }
}
