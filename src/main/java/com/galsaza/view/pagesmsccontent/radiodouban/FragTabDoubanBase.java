package com.galsaza.view.pagesmsccontent.radiodouban;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;

/**
 * The base of the Douban pages.
 */
public class FragTabDoubanBase extends FragTabRadioBase {
}
