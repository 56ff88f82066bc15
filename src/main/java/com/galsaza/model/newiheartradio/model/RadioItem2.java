package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An artist or track that a custom station can be built from: id, name, type and the artist's name.
 */
public class RadioItem2 implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String type = "";
    public String artistName = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static RadioItem2 fromJson(JSONObject json) {
        RadioItem2 item = new RadioItem2();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.type = json.optString("type");
        item.artistName = json.optString("artistName");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
