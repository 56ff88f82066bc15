package com.galsaza.model.rhapsody;

import com.galsaza.model.AlbumInfo;

/**
 * A Napster item in the form the options menu and the speaker's queue take: a track, album,
 * station or playlist with its title, album and artist names and its picture. TrackId is the
 * Napster track id ("0" when the item is no track).
 */
public class RhapsodyAlbumInfo extends AlbumInfo {

    private static final String ALBUM_ART = "https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1";

    public RhapsodyTrack RhapsodyTracks;
    public RhapsodyAlbum RhapsodyAlbum;
    public RhapsodyStation RhapsodyStation;
    public String TrackId = "0";

    /** A track, played from the given source ("Rhapsody" or "AldiLife"). */
    public static RhapsodyAlbumInfo convert(RhapsodyTrack track, String source) {
        RhapsodyAlbumInfo info = new RhapsodyAlbumInfo();
        info.RhapsodyTracks = track;
        info.TrackId = track.id;
        info.id = track.id;
        info.title = track.name;
        info.album = track.album == null ? "" : track.album.name;
        info.artist = track.artist == null ? "" : track.artist.name;
        info.creator = info.artist;
        info.duration = track.playbackSeconds * 1000L;
        info.playUri = track.previewURL;
        info.sourceType = source;
        info.source = source;
        if (track.album != null) {
            info.albumArtURI = String.format(ALBUM_ART, track.album.id);
        }
        return info;
    }

    /** An album. */
    public static RhapsodyAlbumInfo convert(RhapsodyAlbum album) {
        RhapsodyAlbumInfo info = new RhapsodyAlbumInfo();
        info.RhapsodyAlbum = album;
        info.id = album.id;
        info.title = album.name;
        info.album = album.name;
        info.artist = album.artist == null ? "" : album.artist.name;
        info.creator = info.artist;
        info.albumArtURI = String.format(ALBUM_ART, album.id);
        return info;
    }

    /** A station. */
    public static RhapsodyAlbumInfo convert(RhapsodyStation station) {
        RhapsodyAlbumInfo info = new RhapsodyAlbumInfo();
        info.RhapsodyStation = station;
        info.id = station.id;
        info.title = station.name;
        info.albumArtURI = station.image == null ? "" : station.image.imageUrl;
        return info;
    }

    /** A playlist. */
    public static RhapsodyAlbumInfo convert(Playlist playlist) {
        RhapsodyAlbumInfo info = new RhapsodyAlbumInfo();
        info.id = playlist.id;
        info.title = playlist.name;
        info.album = playlist.name;
        return info;
    }
}
