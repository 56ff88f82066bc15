package com.galsaza.model.qobuz;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields every kind of Qobuz track entry holds (search results, favourites, album and
 * playlist tracks, purchases), and its conversions to a queue entry and to its album.
 */
public class QobuzTrackBase extends QobuzBaseItem {
    public String id = "";
    public String title = "";
    /** Length in seconds. */
    public long duration = 0;
    public int track_number = 0;
    public String performer_name = "";
    public String album_id = "";
    public String album_title = "";
    public String album_image = "";
    public String album_artist_id = "";
    public String album_artist_name = "";
    public List<Integer> album_genre_path = new ArrayList<Integer>();
    /** False when the track may not be played. */
    public boolean displayable = true;
    public boolean hires = false;

    /** The performer, or the album's artist when the track names none. */
    public String artistName() {
        return performer_name != null && performer_name.length() > 0 ? performer_name : album_artist_name;
    }

    /**
     * The track as the speaker's play queue takes it; the track id goes as its URL.
     */
    public AlbumInfo convertAlbums(QobuzBaseItem base) {
        QobuzTrackBase item = (QobuzTrackBase) base;
        AlbumInfo info = new AlbumInfo();
        info.title = item.title;
        info.album = item.album_title;
        info.artist = item.artistName();
        info.creator = info.artist;
        info.albumArtURI = item.album_image;
        info.playUri = item.id;
        info.duration = item.duration * 1000;
        info.sourceType = "Qobuz";
        info.id = item.id;
        try {
            info.song_id = Long.parseLong(item.id);
        } catch (NumberFormatException e) {
            info.song_id = 0;
        }
        return info;
    }

    /**
     * The album this track belongs to, the form the album detail page takes.
     */
    public QobuzNewReleasesItem coverReleaseItem(QobuzTrackBase item) {
        QobuzNewReleasesItem release = new QobuzNewReleasesItem();
        release.id = item.album_id;
        release.album_id = item.album_id;
        release.song_id = item.album_id;
        release.title = item.album_title;
        release.image_large = item.album_image;
        release.artist_id = item.album_artist_id;
        release.artist_name = item.album_artist_name;
        release.genre_path = item.album_genre_path;
        return release;
    }
}
