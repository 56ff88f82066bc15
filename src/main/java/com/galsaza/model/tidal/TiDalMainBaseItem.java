package com.galsaza.model.tidal;

import java.io.Serializable;

/**
 * One entry of a TIDAL browse list (a menu row, a genre, a featured section): its name, id and
 * the API path it opens, its picture, and which kinds of lists lie below it.
 */
public class TiDalMainBaseItem implements Serializable {
    public String name = "";
    public long id = 0;
    public String path = "";
    public int img_id = 0;
    public String imgUrl = "";
    /** Set on the row that shows the signed-in account. */
    public boolean bLogitem = false;
    public boolean hasPlaylists = false;
    public boolean hasArtists = false;
    public boolean hasAlbums = false;
    public boolean hasTracks = false;

    /** A copy of the item's values. */
    public static TiDalMainBaseItem covert2This(TiDalMainBaseItem item) {
        TiDalMainBaseItem copy = new TiDalMainBaseItem();
        if (item == null) {
            return copy;
        }
        copy.name = item.name;
        copy.id = item.id;
        copy.path = item.path;
        copy.img_id = item.img_id;
        copy.imgUrl = item.imgUrl;
        copy.bLogitem = item.bLogitem;
        copy.hasPlaylists = item.hasPlaylists;
        copy.hasArtists = item.hasArtists;
        copy.hasAlbums = item.hasAlbums;
        copy.hasTracks = item.hasTracks;
        return copy;
    }
}
