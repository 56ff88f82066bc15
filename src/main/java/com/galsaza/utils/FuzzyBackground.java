package com.galsaza.utils;

import android.graphics.Bitmap;

import java.util.Observable;

/**
 * The blurred background behind the player: observers are told each new background as a
 * {@link BackgroundEvent}.
 */
public class FuzzyBackground extends Observable {

    private static final FuzzyBackground INSTANCE = new FuzzyBackground();

    public static FuzzyBackground getInstance() {
        return INSTANCE;
    }

    /** Tells every observer the new background, as each call publishes one. */
    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    /** What changed. */
    public enum BackgroundType {
        /** The whole background; a null bitmap means the default image. */
        FULL_BACKGROUD
    }

    /** A new background. */
    public static class BackgroundEvent {
        public final BackgroundType type;
        public final Bitmap bitmap;

        public BackgroundEvent(BackgroundType type, Bitmap bitmap) {
            this.type = type;
            this.bitmap = bitmap;
        }
    }
}
