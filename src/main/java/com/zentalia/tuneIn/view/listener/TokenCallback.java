package com.zentalia.tuneIn.view.listener;

/**
 * Told whether the TuneIn token could be read from the speaker.
 */
public interface TokenCallback {
    void onSuccess();

    void onFailure();
}
