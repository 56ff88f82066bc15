package com.galsaza.model.ximalaya_new;

/**
 * An album tag of a category (/v2/tags/list); its name filters the category's albums.
 */
public class XmlyNewTagListItem extends XmlyNewBaseItem {
    public String kind = "";
    public String tag_name = "";
}
