package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An artist found by a search.
 */
public class ArtistItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String name = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static ArtistItem fromJson(JSONObject json) {
        ArtistItem item = new ArtistItem();
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
