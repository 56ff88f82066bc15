package com.galsaza.model.qobuz.newrelease;

import com.galsaza.model.qobuz.QobuzAlbumBase;

/**
 * A Qobuz album as the lists and the album detail page show it; album_id and song_id both hold
 * the album id.
 */
public class QobuzNewReleasesItem extends QobuzAlbumBase {
    public String album_id = "";
    public String song_id = "";
}
