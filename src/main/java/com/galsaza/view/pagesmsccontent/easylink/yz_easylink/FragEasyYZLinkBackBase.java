package com.galsaza.view.pagesmsccontent.easylink.yz_easylink;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

/**
 * Base of the smart-link (YZ) setup pages; they share the common setup page behaviour.
 */
public class FragEasyYZLinkBackBase extends FragEasyLinkBackBase {
}
