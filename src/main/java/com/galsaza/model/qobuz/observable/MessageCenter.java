package com.galsaza.model.qobuz.observable;

import java.util.Observable;

/**
 * Hands each FilterMessage to every Qobuz page that observes it.
 */
public class MessageCenter extends Observable {
    private static final MessageCenter INSTANCE = new MessageCenter();

    private MessageCenter() {
    }

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Delivers the message to the observers at once, on the calling thread.
     */
    public void sendMessage(FilterMessage message) {
        setChanged();
        notifyObservers(message);
    }
}
