package com.zentalia.lpmdpkit.observer;

/**
 * What changed on the current speaker.
 */
public enum LPNotificationType {
    TRANSPORT_STATE_CHANGED,
    CURRENT_QUEUE_CHANGED,
    TRACK_SOURCE_CHANGED
}
