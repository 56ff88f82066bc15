package com.galsaza.model.qingting;

import com.galsaza.model.AlbumInfo;

import org.json.JSONObject;

/**
 * A QingTing live station: its id, title, album, artist, logo and stream.
 */
public class StationInfo {
    public long id = 0;
    public String title = "";
    public String album = "";
    public String artist = "";
    public String creator = "";
    public String imageUrl = "";
    public String playUrl = "";

    /** Reads the fields a QingTing answer gives for one station. */
    public void parse(JSONObject obj) {
        id = obj.optLong("id", 0);
        title = obj.optString("title", obj.optString("name", ""));
        playUrl = obj.optString("play_url", obj.optString("url", ""));
        JSONObject thumbs = obj.optJSONObject("thumbs");
        imageUrl = thumbs != null ? thumbs.optString("large_thumb", "") : obj.optString("cover", "");
    }

    /** The station as the player's AlbumInfo, with QingTing as its source. */
    public static AlbumInfo toAlbumInfo(StationInfo station) {
        AlbumInfo info = new AlbumInfo();
        info.title = station.title;
        info.album = station.album;
        info.artist = station.artist;
        info.creator = station.creator;
        info.albumArtURI = station.imageUrl;
        info.playUri = station.playUrl;
        info.song_id = station.id;
        info.sourceType = "QingTing";
        info.source = "QingTing";
        return info;
    }
}
