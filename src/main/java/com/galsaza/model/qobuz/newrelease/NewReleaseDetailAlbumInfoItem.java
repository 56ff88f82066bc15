package com.galsaza.model.qobuz.newrelease;

import com.galsaza.model.qobuz.QobuzBaseItem;

/**
 * The album part of an album's detail: ids, title, artist, cover and booklet.
 */
public class NewReleaseDetailAlbumInfoItem extends QobuzBaseItem {
    public String id = "";
    /** The album's numeric catalogue id. */
    public String qobuz_id = "";
    public String title = "";
    public String artist_id = "";
    public String artist_name = "";
    public String image_large = "";
    /** Link to the album's booklet, empty when there is none. */
    public String goodies_original_url = "";
}
