package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui.FragEasyLinkNewWPS;

/**
 * Tells the user to put the speaker into setup mode, then starts the configuration.
 */
public class FragEasyLinkWPS extends FragEasyLinkNewWPS {
}
