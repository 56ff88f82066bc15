package com.zentalia.lpmdpkit.observer;

/**
 * Told when the transport state, the queue or the track source of the current speaker changes.
 */
public interface LPDeviceMediaInfoObservable {
    void updateMediaInfo(LPNotification notification);
}
