package com.galsaza.model;

/**
 * One entry of a track's or list's option menu: its icon, title, the option number the page
 * acts on, and whether it is shown and enabled.
 */
public class SongOptionItem {
    public int icon_ID;
    public String strTitle = "";
    public int option_Type = 0;
    public boolean bVisible = true;
    public boolean bEnable = true;
}
