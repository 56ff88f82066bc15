package com.galsaza.model.ximalaya_new;

/**
 * The paging information of one page of a list answer: which page it is, how many pages and items
 * there are in all.
 */
public class XmlyNewAlbumListItem extends XmlyNewBaseItem {
    public int total_page;
    public int total_count;
    public int current_page;
}
