package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A recently played station or track of the user: its type (LR live, CR custom, ...), the station
 * and content ids, name and description. selected marks the row picked in a chooser.
 */
public class IHeartRadioItem2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String type = "";
    public String contentType = "";
    public String stationId = "";
    public String contentId = "";
    public String name = "";
    public String description = "";
    public boolean selected = false;

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static IHeartRadioItem2 fromJson(JSONObject json) {
        IHeartRadioItem2 item = new IHeartRadioItem2();
        item.type = json.optString("type");
        item.contentType = json.optString("contentType");
        item.stationId = json.optString("stationId");
        item.contentId = json.optString("contentId");
        item.name = json.optString("name");
        item.description = json.optString("description");
        return item;
    }
}
