package com.galsaza.view.pagesmsccontent.easylink.mz_easylink;

/**
 * Offers another setup attempt from the password step.
 */
public class FragEasyLinkRetry extends FragEasyLinkFailed {
}
