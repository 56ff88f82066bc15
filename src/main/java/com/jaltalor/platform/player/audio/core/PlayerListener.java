package com.jaltalor.platform.player.audio.core;

import com.jaltalor.platform.player.audio.entity.Playable;

/**
 * Told what the phone's player does. progress is the buffered percent and the position in
 * seconds.
 */
public interface PlayerListener {
    boolean onTrackStart();

    void onTrackChanged(Playable playable, boolean preparing);

    void onTrackStop();

    boolean onTrackCompletion();

    void onListCompletion();

    void onTrackPause();

    void onTrackStreamError(int what, int extra);

    void onTrackProgress(int percent, int position);

    void onTrackBuffering(int percent);
}
