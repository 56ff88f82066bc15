package com.galsaza.model.tidal.obervable;

import java.util.Observable;

/**
 * The one place pages hear of service sign-in changes: observers added here get every
 * {@link MessageItem} posted, with either post method.
 */
public class MessageBus extends Observable {
    private static final MessageBus instance = new MessageBus();

    private MessageBus() {
    }

    public static MessageBus getInstance() {
        return instance;
    }

    /** Hands the item to every observer. */
    public void post(MessageItem item) {
        setChanged();
        notifyObservers(item);
    }

    /** Hands an item of the newer message types to every observer, as {@link #post} does. */
    public void postNew(MessageItem item) {
        post(item);
    }
}
