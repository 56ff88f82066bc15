package com.galsaza.model.ximalaya_new;

/**
 * A category of announcers (/announcers/categories).
 */
public class XmlyNewZhuboItemInfo extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String vcategory_name = "";
}
