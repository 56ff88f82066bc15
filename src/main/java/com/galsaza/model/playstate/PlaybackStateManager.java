package com.galsaza.model.playstate;

import java.util.Observable;

/**
 * Singleton Observable told by the device scan whether any speaker plays; each report goes to the
 * observers as a PlaybackStateEvent.
 */
public class PlaybackStateManager extends Observable {
    private static final PlaybackStateManager instance = new PlaybackStateManager();

    private boolean playing = false;

    private PlaybackStateManager() {
    }

    public static PlaybackStateManager getInstance() {
        return instance;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void onPlaying() {
        post(true);
    }

    public void onIdle() {
        post(false);
    }

    private void post(boolean playing) {
        this.playing = playing;
        setChanged();
        notifyObservers(new PlaybackStateEvent(playing));
    }
}
