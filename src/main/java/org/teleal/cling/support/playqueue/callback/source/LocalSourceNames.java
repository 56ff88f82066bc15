package org.teleal.cling.support.playqueue.callback.source;

/**
 * Source and queue names of the music that lives on the phone.
 */
public class LocalSourceNames {
    /** Source type (and queue name) of the phone's own songs, served by the app's media server. */
    public static final String LOCAL_MUSIC = "LocalMusic";

    /** Queue name of the user's song lists built from the phone's music. */
    public static final String MY_MUSIC = "MyMusic";
}
