/*
 * A process-wide singleton that, when started, checks for stored tokens and, if any exist, asks
 * the repository to renew them, only logging the outcome.
 */
package com.zentalia.amazonmusic_library.service;

import android.content.Context;

import com.zentalia.amazonmusic_library.common.ResultCallback;
import com.zentalia.amazonmusic_library.repository.PrimeMusicRepository;
import com.zentalia.amazonmusic_library.utils.LogUtils;

/**
 * Keeps the Amazon Music account of the phone usable: when started, it renews the stored tokens.
 */
public class AmazonMusicManager {
    private static AmazonMusicManager instance;
    private final Context context;

    private AmazonMusicManager(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no activity after that activity closes.
        this.context = context.getApplicationContext();
    }

    public static synchronized AmazonMusicManager getInstance(Context context) {
        if (instance == null) {
            instance = new AmazonMusicManager(context);
        }
        return instance;
    }

    /** Renews the stored tokens, if any are stored. */
    public void start() {
        // With no stored tokens there is nothing to renew, so no request is made.
        if (LogUtils.getTokenBean(context) == null) {
            return;
        }
        new PrimeMusicRepository(context).refreshToken(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                LogUtils.log("AmazonMusicManager", "token renewed");
            }

            @Override
            public void onError(Exception error) {
                // A failure is only logged; this callback clears nothing.
                LogUtils.log("AmazonMusicManager", "token not renewed: " + error.getMessage());
            }
        });
    }
}
