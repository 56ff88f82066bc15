package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Napster editorial post: its id, name, date (ms), picture and bodies, and the albums, playlists
 * and related posts it links to (by id until they are loaded).
 */
public class RhapsodyPost {
    public String id = "";
    public String name = "";
    public long date = 0;
    public String imageUrl = "";
    public List<PostBody> bodies = new ArrayList<>();
    public List<RhapsodyAlbum> albums = new ArrayList<>();
    public List<Playlist> playlists = new ArrayList<>();
    public List<RhapsodyPost> relatedPosts = new ArrayList<>();

    /** A post from the service's JSON ({"id", "name", "date", "bodies", "images", "links"}). */
    public static RhapsodyPost fromJson(JSONObject json) {
        RhapsodyPost post = new RhapsodyPost();
        post.id = json.optString("id");
        post.name = json.optString("name");
        post.date = parseDate(json.optString("date", json.optString("modified")));

        JSONArray images = json.optJSONArray("images");
        if (images != null && images.length() > 0) {
            JSONObject first = images.optJSONObject(0);
            post.imageUrl = first != null ? first.optString("url") : images.optString(0);
        }

        JSONArray bodies = json.optJSONArray("bodies");
        if (bodies != null) {
            for (int i = 0; i < bodies.length(); i++) {
                JSONObject b = bodies.optJSONObject(i);
                if (b == null) {
                    continue;
                }
                PostBody body = new PostBody();
                body.format = b.optString("format");
                body.text = b.optString("text");
                post.bodies.add(body);
            }
        }

        JSONObject links = json.optJSONObject("links");
        if (links != null) {
            for (String id : ids(links, "albums")) {
                RhapsodyAlbum album = new RhapsodyAlbum();
                album.id = id;
                post.albums.add(album);
            }
            for (String id : ids(links, "playlists")) {
                Playlist playlist = new Playlist();
                playlist.id = id;
                post.playlists.add(playlist);
            }
            for (String id : ids(links, "relatedPosts")) {
                RhapsodyPost related = new RhapsodyPost();
                related.id = id;
                post.relatedPosts.add(related);
            }
        }
        return post;
    }

    /** The time of an ISO 8601 date ("2016-05-20T07:00:00.000Z") in ms; 0 when it is none. */
    static long parseDate(String text) {
        try {
            return java.time.Instant.parse(text).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<String> ids(JSONObject links, String name) {
        List<String> ids = new ArrayList<>();
        JSONObject link = links.optJSONObject(name);
        JSONArray array = link == null ? null : link.optJSONArray("ids");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        }
        return ids;
    }

    /** The posts of a JSON array; null gives an empty list. */
    public static List<RhapsodyPost> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyPost::fromJson);
    }
}
