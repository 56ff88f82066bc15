package com.galsaza.model.rhapsody;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Napster genre ("g.123") with its name and sub-genres.
 */
public class RhapsodyGenre {
    public String genreId = "";
    public String genreName = "";
    public List<RhapsodyGenre> children = new ArrayList<>();

    /** A genre from the service's JSON ({"id", "name"}). */
    public static RhapsodyGenre fromJson(JSONObject json) {
        RhapsodyGenre genre = new RhapsodyGenre();
        genre.genreId = json.optString("id");
        genre.genreName = json.optString("name");
        return genre;
    }

    /** The genre tree of a browse node: its id and name, and its children's. */
    public static RhapsodyGenre fromCategory(RhapsodyCategory category) {
        RhapsodyGenre genre = new RhapsodyGenre();
        genre.genreId = category.genres.isEmpty() ? category.id : category.genres.get(0).id;
        genre.genreName = category.name;
        for (RhapsodyCategory child : category.children) {
            genre.children.add(fromCategory(child));
        }
        return genre;
    }
}
