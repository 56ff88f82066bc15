/*
 * Carries one TuneIn station that the user saves as a speaker preset. It is filled once through
 * the constructor and only read afterwards; no setters exist. The "" defaults are always
 * overwritten by the constructor, so a null argument stays null in the field.
 */
package com.zentalia.tuneIn.bean.upload;

/**
 * A TuneIn station the user saves as a speaker preset: its stream, title, artist, album, art and
 * TuneIn id.
 */
public class TuneInPresetUpload {
    private String playUrl = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private String albumArturi = "";
    /**
     * The station's TuneIn id, kept apart from playUrl.
     */
    private String song_id = "";

    public TuneInPresetUpload(String playUrl, String title, String artist, String album, String albumArturi, String song_id) {
        this.playUrl = playUrl;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumArturi = albumArturi;
        this.song_id = song_id;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumArturi() {
        return albumArturi;
    }

    public String getSong_id() {
        return song_id;
    }
}
