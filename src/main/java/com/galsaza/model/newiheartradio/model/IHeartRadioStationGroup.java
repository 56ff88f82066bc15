/*
 * Reads one group of a "Perfect For" answer, turning each object in its "stations" array into an
 * IHeartRadioItem in array order; a missing "stations" array leaves items an empty list.
 */
package com.galsaza.model.newiheartradio.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of stations within a "Perfect For" activity.
 */
public class IHeartRadioStationGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public List<IHeartRadioItem> items = new ArrayList<IHeartRadioItem>();

    /** Reads {"title": "...", "stations": [{...}]}. */
    public static IHeartRadioStationGroup fromJson(JSONObject json) {
        IHeartRadioStationGroup group = new IHeartRadioStationGroup();
        // Falls back to "name" when "title" is absent; with neither key, the title is empty.
        group.title = json.optString("title", json.optString("name"));
        JSONArray stations = json.optJSONArray("stations");
        if (stations != null) {
            for (int i = 0; i < stations.length(); i++) {
                JSONObject station = stations.optJSONObject(i);
                // Entries that are not objects are skipped, so [{...}, null] yields one station.
                if (station != null) {
                    group.items.add(IHeartRadioItem.fromJson(station));
                }
            }
        }
        return group;
    }
}
