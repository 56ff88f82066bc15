package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkSuccess;

/**
 * The speaker joined the network; done opens the main screen.
 */
public class FragEasyLinkNewSuccess extends FragEasyLinkSuccess {
}
