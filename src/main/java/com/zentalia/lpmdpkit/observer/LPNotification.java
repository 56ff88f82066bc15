package com.zentalia.lpmdpkit.observer;

/**
 * A change on the current speaker, handed to the registered observers.
 */
public class LPNotification {
    private LPNotificationType type;

    public LPNotification(LPNotificationType type) {
        this.type = type;
    }

    public LPNotificationType getType() {
        return type;
    }
}
