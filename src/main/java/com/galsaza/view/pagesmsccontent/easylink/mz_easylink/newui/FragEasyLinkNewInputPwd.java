package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkInputPwd;

/**
 * Asks the password of the phone's Wi-Fi network, the one the speaker will join, then shows the
 * WPS step.
 */
public class FragEasyLinkNewInputPwd extends FragEasyLinkInputPwd {
}
