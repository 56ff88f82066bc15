package com.galsaza.action.rhapsody;

/**
 * The addresses of the Napster lists a queue is played from (all under {@link RhapsodyUrls#base()}),
 * and whether a sign-out was asked for and not yet handled.
 */
public class RhapsodyApi {

    /** Set while a sign-out is on its way; the main page clears it. */
    public static boolean logoutRequested = false;

    /** The top tracks; %s key, %d limit, %d offset. */
    public static String getTopTracksUrl() {
        return RhapsodyUrls.base() + "tracks/top?apikey=%s&limit=%d&offset=%d";
    }



    /** The user's favorite tracks; %d limit, %d offset. */
    public static String getFavoriteTracksUrl() {
        return RhapsodyUrls.base() + "me/favorites?limit=%d&offset=%d";
    }

    /** The user's library tracks; %d limit, %d offset. */
    public static String getLibraryTracksUrl() {
        return RhapsodyUrls.base() + "me/library/tracks?limit=%d&offset=%d";
    }

    /** The user's listening history. */
    public static String getListeningHistoryUrl() {
        return RhapsodyUrls.base() + "me/listens";
    }
}
