package com.galsaza.model.qobuz;

/**
 * One streaming quality row of the Qobuz settings: its name and icon, whether it is the chosen
 * one, and whether the account may choose it.
 */
public class QobuzStreamingItem extends QobuzBaseItem {
    public String name = "";
    public int icon_id = 0;
    public boolean bChecked = false;
    public boolean enable = true;
}
