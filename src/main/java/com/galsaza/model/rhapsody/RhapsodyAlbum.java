package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One Napster album: its id ("Alb.123"), name, artist, label, release date (ms), tags, images and,
 * once loaded, its tracks.
 */
public class RhapsodyAlbum {
    public String id = "";
    public String name = "";
    public RhapsodyArtist artist;
    public String label = "";
    public long releaseDate = 0;
    public Tags tags;
    public List<String> images;
    public List<RhapsodyTrack> tracks;

    /** The names of the album's tags (genres). */
    public static class Tags {
        public List<String> names = new ArrayList<>();
    }

    /** An album from the service's JSON ({"id", "name", "artistName", "label", "released", "tags", ...}). */
    public static RhapsodyAlbum fromJson(JSONObject json) {
        RhapsodyAlbum album = new RhapsodyAlbum();
        album.id = json.optString("id");
        album.name = json.optString("name");
        album.label = json.optString("label");
        album.releaseDate = RhapsodyPost.parseDate(json.optString("released", json.optString("originallyReleased")));

        album.artist = new RhapsodyArtist();
        album.artist.name = json.optString("artistName");
        JSONObject contributors = json.optJSONObject("contributingArtists");
        if (contributors != null) {
            album.artist.id = contributors.optString("primaryArtist");
        }

        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            album.tags = new Tags();
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                album.tags.names.add(tag != null ? tag.optString("name") : tags.optString(i));
            }
        }

        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            album.images = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                album.images.add(image != null ? image.optString("url") : images.optString(i));
            }
        }

        JSONArray tracks = json.optJSONArray("tracks");
        if (tracks != null) {
            album.tracks = RhapsodyTrack.listFromJson(tracks);
        }
        return album;
    }

    /** The albums of a JSON array; null gives an empty list. */
    public static List<RhapsodyAlbum> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyAlbum::fromJson);
    }
}
