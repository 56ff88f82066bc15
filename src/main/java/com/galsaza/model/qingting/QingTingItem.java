package com.galsaza.model.qingting;

import com.galsaza.model.AlbumInfo;

import org.json.JSONObject;

/**
 * A QingTing programme or track: its id, title, album, artist, cover and stream.
 */
public class QingTingItem {
    public long id = 0;
    public String title = "";
    public String album = "";
    public String artist = "";
    public String creator = "";
    public String coverUrl = "";
    public String playUrl = "";

    /** Reads the fields a QingTing answer gives for one entry. */
    public void parse(JSONObject obj) {
        id = obj.optLong("id", 0);
        title = obj.optString("title", obj.optString("name", ""));
        playUrl = obj.optString("play_url", obj.optString("url", ""));
        JSONObject thumbs = obj.optJSONObject("thumbs");
        coverUrl = thumbs != null ? thumbs.optString("large_thumb", "") : obj.optString("cover", "");
    }

    /** The item as the player's AlbumInfo, with QingTing as its source. */
    public static AlbumInfo toAlbumInfo(QingTingItem item) {
        AlbumInfo info = new AlbumInfo();
        info.title = item.title;
        info.album = item.album;
        info.artist = item.artist;
        info.creator = item.creator;
        info.albumArtURI = item.coverUrl;
        info.playUri = item.playUrl;
        info.song_id = item.id;
        info.sourceType = "QingTing";
        info.source = "QingTing";
        return info;
    }
}
