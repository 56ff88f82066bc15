package com.galsaza.view.pagesmsccontent.easylink.new_easylink;

/**
 * Offers another setup attempt from the password step.
 */
public class FragEasyNewLinkRetry extends FragEasyNewLinkFailed {
}
