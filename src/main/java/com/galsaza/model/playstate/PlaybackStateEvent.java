package com.galsaza.model.playstate;

/**
 * Sent by PlaybackStateManager: whether any speaker plays.
 */
public class PlaybackStateEvent {
    private final boolean playing;

    public PlaybackStateEvent(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }
}
