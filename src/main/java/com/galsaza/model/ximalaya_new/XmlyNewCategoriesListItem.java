package com.galsaza.model.ximalaya_new;

/**
 * A top-level category of the Ximalaya catalogue (/categories/list).
 */
public class XmlyNewCategoriesListItem extends XmlyNewBaseItem {
    public int id;
    public String kind = "";
    public String category_name = "";
    public String cover_url_small = "";
    public String cover_url_middle = "";
    public String cover_url_large = "";
}
