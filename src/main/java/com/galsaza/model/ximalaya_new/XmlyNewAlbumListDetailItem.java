package com.galsaza.model.ximalaya_new;

import com.galsaza.model.AlbumInfo;

/**
 * A track (a "voice"), from an album's track list or a track search.
 */
public class XmlyNewAlbumListDetailItem extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String track_title = "";
    public String track_intro = "";
    public String cover_url_small = "";
    public String cover_url_middle = "";
    public String cover_url_large = "";
    /** Length in seconds. */
    public long duration;
    public long play_count;
    public String play_url_32 = "";
    public String play_url_64 = "";
    public long updated_at;
    public Announcer announcer;
    public SubordinatedAlbum subordinated_album;

    /** The announcer who published the track. */
    public static class Announcer implements java.io.Serializable {
        public long id;
        public String nickname = "";
        public String avatar_url = "";
    }

    /** The album the track belongs to. */
    public static class SubordinatedAlbum implements java.io.Serializable {
        public long id;
        public String album_title = "";
        public String cover_url_large = "";
    }

    /**
     * The track as the player takes it; null when the track has no play address.
     */
    public static AlbumInfo convert2AlbumInfo(XmlyNewAlbumListDetailItem item) {
        String url = item.play_url_64 != null && item.play_url_64.length() > 0 ? item.play_url_64 : item.play_url_32;
        if (url == null || url.length() == 0) {
            return null;
        }
        AlbumInfo info = new XmlyNewAlbumInfo();
        info.title = item.track_title;
        info.artist = item.announcer != null ? item.announcer.nickname : "";
        info.creator = info.artist;
        info.album = item.subordinated_album != null ? item.subordinated_album.album_title : "";
        info.album_id = item.subordinated_album != null ? item.subordinated_album.id : 0;
        info.albumArtURI = item.cover_url_large;
        info.playUri = url;
        info.duration = item.duration * 1000;
        info.song_id = item.id;
        info.sourceType = "Ximalaya";
        return info;
    }
}
