package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A live station found by a search.
 */
public class StationItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String description = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static StationItem fromJson(JSONObject json) {
        StationItem item = new StationItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.description = json.optString("description");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
