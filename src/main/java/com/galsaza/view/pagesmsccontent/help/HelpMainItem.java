package com.galsaza.view.pagesmsccontent.help;

/**
 * One entry of the help page, by its shown name.
 */
public class HelpMainItem {
    public String name = "";
}
