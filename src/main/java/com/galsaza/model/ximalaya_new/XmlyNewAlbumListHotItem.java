package com.galsaza.model.ximalaya_new;

/**
 * An album in a list of albums (a category's albums, or an album search).
 */
public class XmlyNewAlbumListHotItem extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String album_title = "";
    public String album_intro = "";
    public String cover_url_small = "";
    public String cover_url_middle = "";
    public String cover_url_large = "";
    public long play_count;
    public long include_track_count;
    /** Last update, in milliseconds. */
    public long updated_at;
    public long created_at;
}
