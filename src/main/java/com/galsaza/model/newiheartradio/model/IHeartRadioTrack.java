package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One episode of a podcast: id, title, the artist (host) and the station the episode belongs to.
 */
public class IHeartRadioTrack implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String title = "";
    public String artist = "";
    public String stationId = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static IHeartRadioTrack fromJson(JSONObject json) {
        IHeartRadioTrack item = new IHeartRadioTrack();
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.artist = json.optString("artist");
        item.stationId = json.optString("stationId");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
