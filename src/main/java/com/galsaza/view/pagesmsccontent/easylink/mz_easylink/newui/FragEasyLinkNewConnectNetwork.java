package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork;

/**
 * Asks the user to put the phone back on the home network; once it is connected the speaker
 * search starts.
 */
public class FragEasyLinkNewConnectNetwork extends FragEasyLinkConnectNetwork {
}
