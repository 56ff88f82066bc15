package com.galsaza.action.rhapsody;

/**
 * The addresses of the Napster API. Every address starts with {@link #base()}, which is the one
 * place the service's location is set: the system property {@code napster.api.base} points it
 * elsewhere (for example at a stand-in on this machine).
 */
public class RhapsodyUrls {

    /** The service's own address. */
    public static final String DEFAULT_BASE = "https://api.napster.com/v2.2/";

    /** The base all addresses start with; ends with a slash. */
    public static String base() {
        String base = System.getProperty("napster.api.base", DEFAULT_BASE);
        return base.endsWith("/") ? base : base + "/";
    }

    /** An album's tracks; %s is the album id. */
    public static String albumUrlFormat() {
        return base() + "albums/%s/tracks";
    }

    /** An album's tracks with the API key; %s the album id, %s the key. */
    public static String albumUrlFormatWithKey() {
        return base() + "albums/%s/tracks?apikey=%s";
    }

    /** One track; %s is the track id. */
    public static String getSearchUrlFormat() {
        return base() + "tracks/%s";
    }

    /** An artist's top tracks; %s artist id, %s key, %d limit, %d offset. */
    public static String getTopTracksUrl() {
        return base() + "artists/%s/tracks/top?apikey=%s&limit=%d&offset=%d";
    }

    /** An artist's station; %s is the artist id. */
    public static String getStationsUrl() {
        return base() + "artists/%s/stations";
    }

    /** A playlist's tracks; %s playlist id, %s key. */
    public static String playlistTracksFormat() {
        return base() + "playlists/%s/tracks?apikey=%s";
    }

    /** A station's tracks; %s is the station id. */
    public static String stationTracksUrlFormat() {
        return base() + "stations/%s/tracks";
    }

    /**
     * The address of a picture on the service's image server; type is "albums", "artists" or
     * "playlists". The system property {@code napster.image.base} points the image server
     * elsewhere.
     */
    public static String imageUrl(String type, String id) {
        String base = System.getProperty("napster.image.base", "https://api.napster.com/imageserver/v2/");
        return base + type + "/" + id + "/images/500x500.png?montage=1x1";
    }
}
