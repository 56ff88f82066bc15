package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One Napster playlist: its id ("pp.123" or "mp.123"), name and track count, with the section
 * and sort letter the playlist lists group it under.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public int trackCount = 0;
    private String section = "";
    private String sortLetter = "";

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    /** A playlist from the service's JSON ({"id", "name", "trackCount"}). */
    public static Playlist fromJson(JSONObject json) {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id");
        playlist.name = json.optString("name");
        playlist.trackCount = json.optInt("trackCount");
        return playlist;
    }

    /** The playlists of a JSON array; null gives an empty list. */
    public static List<Playlist> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, Playlist::fromJson);
    }
}
