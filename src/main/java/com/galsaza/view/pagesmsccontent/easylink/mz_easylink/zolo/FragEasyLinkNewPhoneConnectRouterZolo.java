package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.zolo;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConnectNetwork;

/**
 * Asks the user to put the phone on the home router; once connected the speaker search starts.
 */
public class FragEasyLinkNewPhoneConnectRouterZolo extends FragEasyLinkConnectNetwork {
}
