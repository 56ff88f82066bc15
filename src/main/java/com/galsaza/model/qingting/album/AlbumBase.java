package com.galsaza.model.qingting.album;

/**
 * What every QingTing album shows: its title and image.
 */
public class AlbumBase {
    public String title = "";
    public String imageUrl = "";
}
