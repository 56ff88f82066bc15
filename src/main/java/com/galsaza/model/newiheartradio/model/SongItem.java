package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A song found by a search: the track, its title and artist.
 */
public class SongItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String trackId = "";
    public String title = "";
    public String artistId = "";
    public String artistName = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static SongItem fromJson(JSONObject json) {
        SongItem item = new SongItem();
        item.trackId = json.optString("trackId");
        item.title = json.optString("title");
        item.artistId = json.optString("artistId");
        item.artistName = json.optString("artistName");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
