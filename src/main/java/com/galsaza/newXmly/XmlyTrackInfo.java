/*
 * Mutable record of one track's details, filled either field by field or from an SDK XmlyTrack
 * through copyFrom, and read by the playlist-building code. copyFrom leaves playUrl alone, so a
 * play URL set before or after it survives. url, size and paid can be set but have no getter.
 */
package com.galsaza.newXmly;

import com.jaltalor.platform.sdk.XmlyTrack;

public class XmlyTrackInfo {
    private String id;
    private String title;
    private String artist;
    private String url;
    private String imgUrl;
    private String albumId;
    private String albumTitle;
    private int duration; // second
    private int size;
    private boolean paid;
    private String playUrl; //喜马拉雅专属的
    private long playCount;

    /**
     * playUrl starts empty rather than null and paid starts false; the other strings stay null
     * until set.
     */
    public XmlyTrackInfo() {
        playUrl = "";
        paid = false;
    }

    /**
     * Overwrites every field except playUrl from the SDK track, which must be non-null; playUrl
     * keeps whatever was set separately.
     */
    public void copyFrom(XmlyTrack xmlyTrack) {
        setId(xmlyTrack.getId());
        setTitle(xmlyTrack.getTitle());
        setArtist(xmlyTrack.getArtist());
        setUrl(xmlyTrack.getUrl());
        setImgUrl(xmlyTrack.getImgUrl());
        setAlbumId(xmlyTrack.getAlbumId());
        setAlbumTitle(xmlyTrack.getAlbumTitle());
        setSize(xmlyTrack.getSize());
        setDuration(xmlyTrack.getDuration());
        // paid takes the SDK track's should-pay flag.
        setPaid(xmlyTrack.isShouldPaid());
        setPlayCount(xmlyTrack.getPlayCount());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getDuration() {
        return duration;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public long getPlayCount() {
        return this.playCount;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }
}
