package com.galsaza.model.ximalaya_new;

/**
 * A category of live radio (/live/radio_categories).
 */
public class XmlyNewZhiboItemInfo extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String radio_category_name = "";
}
