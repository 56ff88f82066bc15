package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkConfig;

/**
 * Waits while the speaker joins the network: a new speaker on the network is success, none within
 * 90 s failure.
 */
public class FragEasyLinkNewConfig extends FragEasyLinkConfig {
}
