package com.galsaza.action.iheartradio.api;

/**
 * The addresses of the iHeartRadio API. Every address starts with {@link #base()}, the one place
 * the service's location is set: the system property {@code iheartradio.api.base} points it
 * elsewhere (for example at a stand-in on this machine). The station formats take the station,
 * artist, track or episode id as their one %s; they are what a speaker is handed to play.
 */
public class IHeartRadioUrls {

    /** The service's own address. */
    public static final String DEFAULT_BASE = "https://api.iheart.com/";

    /**
     * Set while the user signs out, so the pages do not take the sign-out for one made elsewhere.
     */
    public static boolean loggingOut = false;

    /** Set to have the next logged-out notice skipped once. */
    public static boolean skipRefresh = false;

    /** The base all addresses start with; ends with a slash. */
    public static String base() {
        String base = System.getProperty("iheartradio.api.base", DEFAULT_BASE);
        return base.endsWith("/") ? base : base + "/";
    }

    /** A live station; %s is the station id. */
    public static String getLiveStationUrl() {
        return base() + "api/v2/content/liveStations/%s";
    }

    /** The same live station address, as the alarm pages name it. */
    public static String getLiveRadioUrl() {
        return getLiveStationUrl();
    }

    /** The same live station address, as the recently played page names it. */
    public static String liveStationUrlFormat() {
        return getLiveStationUrl();
    }

    /** The same live station address, as the live radio page names it. */
    public static String getStationUrlFormat() {
        return getLiveStationUrl();
    }

    /** The same live station address, as the search page names it. */
    public static String stationUrl() {
        return getLiveStationUrl();
    }

    /** A custom station seeded by an artist; %s is the artist id. */
    public static String getArtistStationUrl() {
        return base() + "api/v1/catalog/artist/%s/station";
    }

    /** The same artist station address, as the favorites page names it. */
    public static String getCustomRadioUrl() {
        return getArtistStationUrl();
    }

    /** The same artist station address, as the recently played page names it. */
    public static String customStationUrlFormat() {
        return getArtistStationUrl();
    }

    /** The same artist station address, as the search page names it. */
    public static String artistUrl() {
        return getArtistStationUrl();
    }

    /** A custom station seeded by a track; %s is the track id. */
    public static String songUrl() {
        return base() + "api/v1/catalog/track/%s/station";
    }

    /** A featured (mood) station; %s is its id. */
    public static String getFeaturedStationUrl() {
        return base() + "api/v2/content/featuredStations/%s";
    }

    /** One podcast episode; %s is the episode id. */
    public static String getPodcastEpisodeUrl() {
        return base() + "api/v3/podcast/episodes/%s";
    }
}
