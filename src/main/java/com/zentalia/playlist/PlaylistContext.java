/*
 * Process-wide static holder: init stores the application context, its resources and the playlist
 * callback, while the remaining flags and strings are public statics assigned directly.
 * getStringById returns an empty string until init has supplied resources.
 */
package com.zentalia.playlist;

import android.content.Context;
import android.content.res.Resources;

public class PlaylistContext {
    public static Context appContext;
    public static Resources appResources;
    public static PlaylistCallback callback;
    public static boolean isAccountLinked;
    public static boolean isOffline;
    public static boolean isDebug;
    public static boolean isTrialActive;
    public static String currentUserId;
    public static String appVersion;

    public static void init(Context context,PlaylistCallback playlistCallback){
        appContext = context;
        appResources = context.getResources();
        callback = playlistCallback;
    }
    public static String getStringById(int id) {
        if (appResources != null) {
            return appResources.getString(id);
        }
        return "";
    }
}
