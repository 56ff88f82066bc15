package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;

/**
 * An artist found by search or kept in the favourites. local_type 1 marks a section header row
 * (its title is the header text) and 2 a "see all" row of the search list; -1 is an artist.
 */
public class SearchArtistsItem extends QobuzBaseItem {
    public String id = "";
    public String name = "";
    public String title = "";
    public String image = "";
    public int albums_count = 0;
    public int local_type = -1;

    /**
     * The artist as a release entry, the form the artist page takes: artist_id and artist_name
     * name the artist.
     */
    public QobuzNewReleasesItem coverReleaseItem(SearchArtistsItem item) {
        QobuzNewReleasesItem release = new QobuzNewReleasesItem();
        release.artist_id = item.id;
        release.artist_name = item.name;
        release.image_large = item.image;
        return release;
    }
}
