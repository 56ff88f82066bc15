package com.galsaza.view.pagesmsccontent.pandora;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;

/**
 * The base of the Pandora pages.
 */
public class FragTabPandoraBase extends FragTabRadioBase {
}
