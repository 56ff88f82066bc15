package com.zentalia.lpmdpkit.observer;

/**
 * Told when the account status of the current speaker changes.
 */
public interface LPDeviceAccountStatusObservable {
    void updateAccountStatus(LPNotification notification);
}
