package com.galsaza.model.local_music;

/**
 * One music source of the source list (TuneIn, Tidal, ...): its name, its source key, its icon,
 * and whether it is open (shown on the main screen), visible and enabled.
 */
public class MainItem {
    public String Name = "";
    public int Key = 0;
    public int icon_ID = 0;
    public boolean bOpen = false;
    public boolean bVisible = true;
    public boolean bEnable = true;
}
