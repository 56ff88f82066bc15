package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A station that can be shown in a grid or list: a live station, or a featured (mood) station; type
 * tells which. imageUrl and description are shown with its name.
 */
public class IHeartRadioItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String type = "";
    public String description = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static IHeartRadioItem fromJson(JSONObject json) {
        IHeartRadioItem item = new IHeartRadioItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.type = json.optString("type");
        item.description = json.optString("description");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
