package com.galsaza.model.rhapsody;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One Napster station (a radio built around an artist or genre): its id ("ps.123"), name and
 * image. The menu handles a station like an artist, so it is one.
 */
public class RhapsodyStation extends RhapsodyArtist {
    public Image image;

    /** Where the station's picture is. */
    public static class Image {
        public String imageUrl = "";
    }

    /** A station from the service's JSON ({"id", "name", "images": [{"url"}]}). */
    public static RhapsodyStation fromJson(JSONObject json) {
        RhapsodyStation station = new RhapsodyStation();
        fill(station, json);
        JSONArray images = json.optJSONArray("images");
        if (images != null && images.length() > 0) {
            station.image = new Image();
            JSONObject first = images.optJSONObject(0);
            station.image.imageUrl = first != null ? first.optString("url") : images.optString(0);
        }
        return station;
    }

    /** The stations of a JSON array; null gives an empty list. */
    public static List<RhapsodyStation> stationsFromJson(JSONArray array) {
        return RhapsodyJson.list(array, RhapsodyStation::fromJson);
    }
}
