package com.galsaza.action.tune.model;

/**
 * TuneIn settings: where the directory (OPML) answers (the browse root and the search address,
 * both under {@link #baseUrl}; {@link #setBaseUrl} points them elsewhere), and what the speaker
 * supports.
 */
public class TuneInConfig {
    public static String baseUrl = "http://opml.radiotime.com/";
    /** Whether the speaker takes TuneIn stations as presets and alarm sounds. */
    public static boolean supportPresetAndAlarm = false;
    /** Whether TuneIn was opened from a preset. */
    public static boolean openedFromPreset = false;
    /** The partner id sent with searches. */
    public static String partnerId = "";
    /** The browse root. */
    public static String BROWSE_URL = baseUrl + "Browse.ashx?render=json";
    /** The search address; the words are appended. */
    public static String searchUrl = baseUrl + "Search.ashx?render=json&query=";

    /** Points every TuneIn directory address at base. */
    public static void setBaseUrl(String base) {
        baseUrl = base;
        BROWSE_URL = baseUrl + "Browse.ashx?render=json";
        searchUrl = baseUrl + "Search.ashx?render=json&query=";
    }
}
