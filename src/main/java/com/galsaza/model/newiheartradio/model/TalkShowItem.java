package com.galsaza.model.newiheartradio.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A talk show (podcast) found by a search.
 */
public class TalkShowItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";

    /** Reads one item of the service's JSON answer; a missing field stays empty. */
    public static TalkShowItem fromJson(JSONObject json) {
        TalkShowItem item = new TalkShowItem();
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.description = json.optString("description");
        item.imageUrl = json.optString("imageUrl", json.optString("image", json.optString("logo")));
        return item;
    }
}
