package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.fabriq;

import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragWiFiConnectHelperH5;

/**
 * Help for fabriq direct setup; the button returns to setup.
 */
public class FragFabriqDirectHelp extends FragWiFiConnectHelperH5 {
}
