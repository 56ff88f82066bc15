/*
 * Gson fills these fields from a track's JSON through the SerializedName keys. The getters read
 * them and turn the nested announcer and subordinated_album objects into plain strings, which are
 * null when the object is missing. XmlyAlbum reuses Announcer for its own announcer key.
 */
package com.jaltalor.platform.sdk;

import com.google.gson.annotations.SerializedName;

/**
 * A track of an album as the service describes it. The duration is in seconds and the size in
 * bytes.
 */
public class XmlyTrack {
    @SerializedName("id")
    private String id;
    @SerializedName("track_title")
    private String title;
    @SerializedName("announcer")
    private Announcer announcer;
    @SerializedName("play_url_64")
    private String url;
    @SerializedName("cover_url_large")
    private String imgUrl;
    @SerializedName("subordinated_album")
    private SubordinatedAlbum album;
    /**
     * The size is an int and duration is an int of seconds; both stay 0 when the key is missing.
     */
    @SerializedName("play_size_64")
    private int size;
    @SerializedName("duration")
    private int duration;
    @SerializedName("is_paid")
    private boolean shouldPaid;
    @SerializedName("play_count")
    private long playCount;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The artist is the announcer's nickname, and null when there is no announcer.
     */
    public String getArtist() {
        return announcer == null ? null : announcer.nickname;
    }

    public String getUrl() {
        return url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * Both album getters return null when the JSON has no subordinated_album.
     */
    public String getAlbumId() {
        return album == null ? null : album.id;
    }

    public String getAlbumTitle() {
        return album == null ? null : album.albumTitle;
    }

    public int getSize() {
        return size;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isShouldPaid() {
        return shouldPaid;
    }

    public long getPlayCount() {
        return playCount;
    }

    /**
     * Package-private so that XmlyAlbum in the same package can use it for its announcer.
     */
    static class Announcer {
        @SerializedName("nickname")
        String nickname;
    }

    static class SubordinatedAlbum {
        @SerializedName("id")
        String id;
        @SerializedName("album_title")
        String albumTitle;
    }
}
