package com.zentalia.amazonmusic_library.utils;

import java.util.Observable;

/**
 * Tells the Amazon Music pages and the player what the speaker reported of Amazon Music: a new
 * play list, a sign-out ("PRIMEMUSIC_LOGOUT") or an event ("PRIMEMUSIC" and its JSON).
 */
public class PrimeMusicNotifier extends Observable {
    private static final PrimeMusicNotifier INSTANCE = new PrimeMusicNotifier();

    public static PrimeMusicNotifier getInstance() {
        return INSTANCE;
    }

    /** Hands the message to every observer. */
    public void post(Object message) {
        setChanged();
        notifyObservers(message);
    }
}
