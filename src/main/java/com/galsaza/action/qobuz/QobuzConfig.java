package com.galsaza.action.qobuz;

/**
 * Where the Qobuz catalogue is and how the app names itself to it. The base URL is the one place
 * that every API request, and every search URL handed to a speaker, starts from; setting the
 * system property "qobuz.base_url" (or assigning BASE_URL) points both at another server, for
 * example one on this machine.
 */
public class QobuzConfig {
    /** Start of every request URL, ending in a slash. */
    public static String BASE_URL = System.getProperty("qobuz.base_url", "http://www.qobuz.com/api.json/0.2/");

    /** The application id that every request sends as app_id; set through "qobuz.app_id". */
    public static String APP_ID = System.getProperty("qobuz.app_id", "");
}
