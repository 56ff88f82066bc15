package com.galsaza.model.qobuz;

import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields every kind of Qobuz album entry holds (new releases, charts, picks, search results,
 * purchases, an artist's albums), and its conversion to the release the album page takes.
 */
public class QobuzAlbumBase extends QobuzBaseItem {
    public String id = "";
    public String title = "";
    public String artist_id = "";
    public String artist_name = "";
    public String image_large = "";
    public String genre_id = "";
    public String genre_name = "";
    public List<Integer> genre_path = new ArrayList<Integer>();
    public String label_name = "";
    /** Release date, seconds since 1970. */
    public long released_at = 0;
    public int tracks_count = 0;
    public int media_count = 0;
    /** Length in seconds. */
    public long duration = 0;
    public int maximum_bit_depth = 0;
    /** In kHz. */
    public double maximum_sampling_rate = 0;
    public boolean hires = false;

    /**
     * The album of this entry as a release, the form the album detail page takes.
     */
    public QobuzNewReleasesItem coverReleaseItem(QobuzAlbumBase item) {
        QobuzNewReleasesItem release = new QobuzNewReleasesItem();
        release.id = item.id;
        release.album_id = item.id;
        release.song_id = item.id;
        release.title = item.title;
        release.artist_id = item.artist_id;
        release.artist_name = item.artist_name;
        release.image_large = item.image_large;
        release.genre_id = item.genre_id;
        release.genre_name = item.genre_name;
        release.genre_path = item.genre_path;
        release.label_name = item.label_name;
        release.released_at = item.released_at;
        release.tracks_count = item.tracks_count;
        release.media_count = item.media_count;
        release.duration = item.duration;
        release.maximum_bit_depth = item.maximum_bit_depth;
        release.maximum_sampling_rate = item.maximum_sampling_rate;
        release.hires = item.hires;
        return release;
    }
}
