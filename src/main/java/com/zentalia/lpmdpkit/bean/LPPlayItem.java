/*
 * Plain holder of one track's fields, with a getter and a setter each. RadioDataSource copies the
 * name, artist, album name, image, URL and duration of each item into an AlbumInfo for the queue.
 */
package com.zentalia.lpmdpkit.bean;

/**
 * One track of a play list, with the values the DIDL metadata and the queue XML carry. The
 * duration is in seconds.
 */
public class LPPlayItem {
    /**
     * trackId and albumId are not read when RadioDataSource builds the queue.
     */
    private String trackId;
    private String trackName;
    private String trackArtist;
    private String trackImage;
    /**
     * Becomes the AlbumInfo playUri, the address the speaker plays.
     */
    private String trackUrl;
    /**
     * A long that is 0 when unset; it is copied unchanged into AlbumInfo.duration.
     */
    private long trackDuration;
    private String albumId;
    private String albumName;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackArtist() {
        return trackArtist;
    }

    public void setTrackArtist(String trackArtist) {
        this.trackArtist = trackArtist;
    }

    public String getTrackImage() {
        return trackImage;
    }

    public void setTrackImage(String trackImage) {
        this.trackImage = trackImage;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    public long getTrackDuration() {
        return trackDuration;
    }

    public void setTrackDuration(long trackDuration) {
        this.trackDuration = trackDuration;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
}
