package com.galsaza.view.pagesmsccontent.radionet.util;

import android.os.Message;

import java.util.Observable;

/**
 * Passes radio.net sign-in messages to the pages that observe it: what 1 is a login (obj holds
 * "login", "pass" and "state"), 2 a failed login, 3 a logout, 0 a new registration.
 */
public class RadioNetHandler extends Observable {
    private static RadioNetHandler instance;

    public static synchronized RadioNetHandler getInstance() {
        if (instance == null) {
            instance = new RadioNetHandler();
        }
        return instance;
    }

    /** Hands the message to every observer. */
    public void notifyMessage(Message msg) {
        setChanged();
        notifyObservers(msg);
    }
}
