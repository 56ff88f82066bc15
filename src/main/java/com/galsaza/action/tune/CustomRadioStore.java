/*
 * Stores the user's custom radio streams as one JSON array of name and link objects under a single
 * preferences key; getItems rebuilds the list from it and saveItems overwrites it whole.
 */
package com.galsaza.action.tune;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.tunein.TuneCustomRadioItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio streams the user added by URL, kept in the preferences as a JSON list of name and
 * link.
 */
public class CustomRadioStore {
    private static CustomRadioStore instance;
    private static final String PREFS = "tunein_custom_radio";
    private static final String KEY = "items";

    /**
     * Synchronized so two first callers cannot each create an instance.
     */
    public static synchronized CustomRadioStore getInstance() {
        if (instance == null) {
            instance = new CustomRadioStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Requires WAApplication.instance to be set before any read or write.
        return WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored streams, in the order saved (empty when none). */
    public List<TuneCustomRadioItem> getItems() {
        List<TuneCustomRadioItem> items = new ArrayList<TuneCustomRadioItem>();
        try {
            // A missing key falls back to "[]", so nothing saved yet gives an empty list.
            JSONArray array = new JSONArray(prefs().getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                TuneCustomRadioItem item = new TuneCustomRadioItem();
                item.name = o.optString("name", "");
                // Absent fields become empty strings rather than failing the read.
                item.link = o.optString("link", "");
                items.add(item);
            }
        } catch (Exception e) {
            // One malformed entry empties the whole result instead of returning a partial list.
            items.clear();
        }
        return items;
    }

    /** Replaces the stored streams with items. */
    public void saveItems(List<TuneCustomRadioItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (TuneCustomRadioItem item : items) {
                JSONObject o = new JSONObject();
                o.put("name", item.name);
                o.put("link", item.link);
                array.put(o);
            }
        } catch (Exception e) {
            // If any item fails to convert, nothing is written and the stored list is unchanged.
            return;
        }
        prefs().edit().putString(KEY, array.toString()).apply();
    }
}
