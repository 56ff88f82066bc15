/*
 * Turns one nested JSON activity into a tree: each object in "groups" goes to
 * IHeartRadioStationGroup.fromJson, which reads that group's stations, so one call builds the
 * activity, its groups and their stations, all in array order.
 */
package com.galsaza.model.newiheartradio.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A "Perfect For" activity (working out, relaxing, ...): its title, cover and the groups of
 * stations suited to it.
 */
public class IHeartRadioPerfectItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String imageUrl = "";
    public List<IHeartRadioStationGroup> groups = new ArrayList<IHeartRadioStationGroup>();

    /** Reads {"title": "...", "imageUrl": "...", "groups": [{...}]}. */
    public static IHeartRadioPerfectItem fromJson(JSONObject json) {
        IHeartRadioPerfectItem item = new IHeartRadioPerfectItem();
        // Falls back to "name" when "title" is absent; with neither key, the title is the empty
        // string.
        item.title = json.optString("title", json.optString("name"));
        item.imageUrl = json.optString("imageUrl", json.optString("image"));
        JSONArray groups = json.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                // Entries that are not objects are skipped, so [{...}, 7] yields one group.
                if (group != null) {
                    item.groups.add(IHeartRadioStationGroup.fromJson(group));
                }
            }
        }
        return item;
    }
}
