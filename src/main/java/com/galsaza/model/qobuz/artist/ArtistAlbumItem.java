package com.galsaza.model.qobuz.artist;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist's page: the artist, the biography and a page of the discography.
 */
public class ArtistAlbumItem extends QobuzBaseItem {
    public String id = "";
    public String name = "";
    /** The artist's name as the albums credit it. */
    public String artist = "";
    public String image_extralarge = "";
    public String albums_count = "0";
    public String biography_content = "";
    /** ArtistAlbumTracks entries. */
    public List<QobuzBaseItem> mArtistAlbumTrackses = new ArrayList<QobuzBaseItem>();
}
