package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One Napster track: its id ("Tra.123"), name, the album and artist it belongs to, its length
 * and preview address. trackList holds the album's tracks when a search answer brought them.
 */
public class RhapsodyTrack {
    public String id = "";
    public String name = "";
    public RhapsodyAlbum album;
    public RhapsodyArtist artist;
    public int playbackSeconds = 0;
    public String previewURL = "";
    public List<RhapsodyTrack> trackList;

    /** A track from the service's JSON ({"id", "name", "albumId", "albumName", "artistId", "artistName", ...}). */
    public static RhapsodyTrack fromJson(JSONObject json) {
        RhapsodyTrack track = new RhapsodyTrack();
        track.id = json.optString("id");
        track.name = json.optString("name");
        track.playbackSeconds = json.optInt("playbackSeconds");
        track.previewURL = json.optString("previewURL");

        track.album = new RhapsodyAlbum();
        track.album.id = json.optString("albumId");
        track.album.name = json.optString("albumName");

        track.artist = new RhapsodyArtist();
        track.artist.id = json.optString("artistId");
        track.artist.name = json.optString("artistName");
        track.album.artist = track.artist;
        return track;
    }

    /** The tracks of a JSON array; null gives an empty list. */
    public static List<RhapsodyTrack> listFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyTrack::fromJson);
    }
}
