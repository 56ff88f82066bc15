package com.galsaza.action.playqueue;

import android.content.Context;

/**
 * The play-queue helper the application creates at start-up; it keeps the application context
 * for the play-queue code.
 */
public class PlayQueueHelper {

    private final Context context;

    private PlayQueueHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static PlayQueueHelper create(Context context) {
        return new PlayQueueHelper(context);
    }
}
