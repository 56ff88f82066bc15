package com.galsaza.model.changelog;

import java.util.List;
import java.util.Map;

/**
 * The firmware change log the update server answers, read with Gson: "changelog" and "note", each
 * a list of maps from a language or country key to its text.
 */
public class RootResultItem {
    private List<Map<String, String>> changelog;
    private List<Map<String, String>> note;

    public List<Map<String, String>> getChangelog() {
        return changelog;
    }

    public List<Map<String, String>> getNote() {
        return note;
    }
}
