package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One Napster artist: its id ("Art.123"), name and the genre it is filed under.
 */
public class RhapsodyArtist {
    public String id = "";
    public String name = "";
    public Genre genre;

    /** The genre an artist is filed under, by id. */
    public static class Genre {
        public String id = "";
    }

    /** An artist from the service's JSON ({"id", "name", "links": {"genres": {"ids": [...]}}}). */
    public static RhapsodyArtist fromJson(JSONObject json) {
        RhapsodyArtist artist = new RhapsodyArtist();
        fill(artist, json);
        return artist;
    }

    /** Fills id, name and genre from the JSON. */
    protected static void fill(RhapsodyArtist artist, JSONObject json) {
        artist.id = json.optString("id");
        artist.name = json.optString("name");
        JSONObject links = json.optJSONObject("links");
        JSONObject genres = links == null ? null : links.optJSONObject("genres");
        JSONArray ids = genres == null ? null : genres.optJSONArray("ids");
        if (ids != null && ids.length() > 0) {
            artist.genre = new Genre();
            artist.genre.id = ids.optString(0);
        }
    }

    /** The artists of a JSON array; null gives an empty list. */
    public static List<RhapsodyArtist> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyArtist::fromJson);
    }
}
