package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of Napster's browse tree (a tag or genre): its id, name and tag id, its child tags,
 * the genres it is linked to, and the entries (sub-tags) its albums and posts are listed under.
 */
public class RhapsodyCategory {
    public String id = "";
    public String name = "";
    public String tagId = "";
    public List<RhapsodyCategory> children = new ArrayList<>();
    public List<RhapsodyCategory> genres = new ArrayList<>();
    public List<RhapsodyCategory> entries = new ArrayList<>();
    public List<RhapsodyCategory> items = new ArrayList<>();

    /** A node from the service's JSON ({"id", "name", "tags"/"childGenres", "genres", ...}). */
    public static RhapsodyCategory fromJson(JSONObject json) {
        RhapsodyCategory category = new RhapsodyCategory();
        category.id = json.optString("id");
        category.name = json.optString("name");
        category.tagId = json.optString("tagId", category.id);

        JSONArray children = json.optJSONArray("children");
        if (children == null) {
            children = json.optJSONArray("tags");
        }
        category.children = listFromJson(children);
        category.genres = listFromJson(json.optJSONArray("genres"));
        category.entries = listFromJson(json.optJSONArray("entries"));
        if (category.entries.isEmpty()) {
            RhapsodyCategory self = new RhapsodyCategory();
            self.id = category.id;
            self.name = category.name;
            category.entries.add(self);
        }
        category.items = category.entries;
        if (category.genres.isEmpty() && category.id.startsWith("g.")) {
            category.genres.add(category.entries.get(0));
        }
        return category;
    }

    /** The nodes of a JSON array; null gives an empty list. */
    public static List<RhapsodyCategory> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyCategory::fromJson);
    }
}
