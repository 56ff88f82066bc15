package com.zentalia.tuneIn.utils;

import java.util.Observable;

/**
 * Passes TuneIn account news from the speaker ("TuneIn_Account_Changed", "TuneIn_Account_Logout",
 * "newTuneIn..." messages) to the pages that observe it.
 */
public class TuneInUpdateCenter extends Observable {
    private static final TuneInUpdateCenter instance = new TuneInUpdateCenter();

    public static TuneInUpdateCenter getInstance() {
        return instance;
    }

    /** Hands the message to every observer. */
    public void post(String message) {
        setChanged();
        notifyObservers(message);
    }
}
