package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkFailed;

/**
 * The speaker did not join the network; try again goes back to the password step.
 */
public class FragEasyNewLinkFailed extends FragEasyLinkFailed {

    public FragEasyNewLinkFailed() {
        super(LinkDeviceAddActivity.STEPLINK.LINK_NEW_STEP_PWD);
    }
}
