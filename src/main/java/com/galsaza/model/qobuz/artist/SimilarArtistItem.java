package com.galsaza.model.qobuz.artist;

import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;

/**
 * An artist like the one on the artist page.
 */
public class SimilarArtistItem extends QobuzBaseItem {
    public String id = "";
    public String name = "";
    public String image = "";
    public int albums_count = 0;

    /**
     * The artist as a release entry, the form the artist page takes: artist_id and artist_name
     * name the artist.
     */
    public QobuzNewReleasesItem coverReleaseItem(SimilarArtistItem item) {
        QobuzNewReleasesItem release = new QobuzNewReleasesItem();
        release.artist_id = item.id;
        release.artist_name = item.name;
        release.image_large = item.image;
        return release;
    }
}
