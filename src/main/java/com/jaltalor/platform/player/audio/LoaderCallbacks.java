package com.jaltalor.platform.player.audio;

import com.jaltalor.platform.player.audio.entity.Playable;

/**
 * Callbacks of a PlayableLoader.
 */
public interface LoaderCallbacks {

    /**
     * onSuccess hands on the playable with its URL filled in; onInterrupt tells that it could not
     * be, with an error code; onComplete ends the load either way.
     */
    interface LoaderListener {
        void onSuccess(Playable result);

        void onInterrupt(int errorCode);

        void onComplete();
    }
}
