package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq;

/**
 * Base of the fabriq setup pages. It adds the product variant of the speaker being set up
 * (1 and 2 are the two fabriq models, each with its own pictures) to the common setup page.
 */
public class FragEasyLinkBackBase extends com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase {

    public static int productVariant;
}
