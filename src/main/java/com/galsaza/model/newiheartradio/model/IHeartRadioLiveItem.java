package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A station in the user's favorites ("my stations") list: a live station (type LR), a custom
 * station seeded by an artist, track or show (CR, seedType and seedId), or a talk show (CT).
 * selected marks the row picked in a chooser.
 */
public class IHeartRadioLiveItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String description = "";
    public String type = "";
    public String stationType = "";
    public String seedType = "";
    public String seedId = "";
    public String stationId = "";
    public String artistId = "";
    public String trackId = "";
    public String talkShowId = "";
    public String contentId = "";
    public String moodId = "";
    public String parentId = "";
    public boolean selected = false;

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static IHeartRadioLiveItem fromJson(JSONObject json) {
        IHeartRadioLiveItem item = new IHeartRadioLiveItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.description = json.optString("description");
        item.type = json.optString("type");
        item.stationType = json.optString("stationType");
        item.seedType = json.optString("seedType");
        item.seedId = json.optString("seedId");
        item.stationId = json.optString("stationId");
        item.artistId = json.optString("artistId");
        item.trackId = json.optString("trackId");
        item.talkShowId = json.optString("talkShowId");
        item.contentId = json.optString("contentId");
        item.moodId = json.optString("moodId");
        item.parentId = json.optString("parentId");
        return item;
    }
}
