package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A category of stations (a genre of live radio, a kind of custom radio, or a podcast category):
 * its id and shown name.
 */
public class CustomRadioSource implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static CustomRadioSource fromJson(JSONObject json) {
        CustomRadioSource item = new CustomRadioSource();
        item.id = json.optString("id");
        item.name = json.optString("name");
        return item;
    }
}
