package com.zentalia.amazonmusic_library.utils;

/**
 * The shared state of the Amazon Music pages: the addresses of the services (each may be pointed
 * elsewhere through a system property), the Login with Amazon client, the speaker's node id, the
 * frame the pages are shown in, and the current search.
 */
public class UrlConfig {
    /** The Login with Amazon client of the app (a placeholder: no client is registered here). */
    public static String clientId = "audiocast-amazon-music";
    public static String clientSecret = "audiocast-amazon-music-secret";
    /** The id of the speaker whose Amazon Music is browsed. */
    public static String nodeId = "";
    /** The id of the frame the pages are shown in. */
    public static int tabIndex = -1;
    /** The query of the current search, e.g. "?keywords=abc". */
    public static String searchQuery = "";
    /** What is searched for: "tracks", "stations", ... */
    public static String searchType = "";

    /** Login with Amazon's token address; the system property {@code amazon.auth.url} points it elsewhere. */
    public static String getTokenUrl() {
        return System.getProperty("amazon.auth.url", "https://api.amazon.com/auth/o2/token/");
    }

    /** The Login with Amazon sign-in page; the system property {@code amazon.signin.url} points it elsewhere. */
    public static String getSignInUrl() {
        return System.getProperty("amazon.signin.url", "https://www.amazon.com/ap/oa");
    }

    /** Where Login with Amazon sends the code of a sign-in; the system property {@code amazon.redirect.url} points it elsewhere. */
    public static String getRedirectUri() {
        return System.getProperty("amazon.redirect.url", "amzn://com.galsaza.AudioCast");
    }

    /** Alexa's splash page of a new speaker; the system property {@code alexa.splash.url} points it elsewhere. */
    public static String getAlexaSplashUrl() {
        return System.getProperty("alexa.splash.url", "https://alexa-voice-service-setup.amazon.com/splash-screen");
    }

    /** Amazon's API address, e.g. of the user profile; the system property {@code amazon.api.url}. */
    public static String getApiUrl() {
        return System.getProperty("amazon.api.url", "https://api.amazon.com/user/");
    }

    /** The Amazon Music API address; the system property {@code amazon.music.url} points it elsewhere. */
    public static String getMusicUrl() {
        return System.getProperty("amazon.music.url", "https://music-api.amazon.com/");
    }
}
