package com.galsaza.model.qingtingfm;

/**
 * An entry of the QingTing FM home lists: its id and title.
 */
public class MediaItem {
    public long id = 0;
    public String title = "";
}
