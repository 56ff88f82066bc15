/*
 * A single observable for play status strings across the process: getInstance returns one lazily
 * created instance. notifyChanged calls setChanged first, because Observable does not notify
 * without it.
 */
package com.galsaza.newXmly;

import java.util.Observable;

public class PlayStatusObservable extends Observable {
    private PlayStatusObservable() {
    }

    public static PlayStatusObservable getInstance() {
        return PlayStatusObservable.SingletonHolder.INSTANCE;
    }

    public void notifyChanged(String status) {
        setChanged();
        notifyObservers(status);
    }

    private static final class SingletonHolder {
        public static final PlayStatusObservable INSTANCE = new PlayStatusObservable();
    }
}
