package com.zentalia.lpmdpkit.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide list of account-status observers. An observer registered twice is kept once.
 */
public class LPDeviceObserverManager {
    private static final LPDeviceObserverManager instance = new LPDeviceObserverManager();

    private final List<LPDeviceAccountStatusObservable> observers = new ArrayList<>();

    public static LPDeviceObserverManager getInstance() {
        return instance;
    }

    private LPDeviceObserverManager() {
    }

    public synchronized void register(LPDeviceAccountStatusObservable observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregister(LPDeviceAccountStatusObservable observer) {
        observers.remove(observer);
    }

    /**
     * Hands the notification to every registered observer, in the order they registered.
     */
    public void notifyAccountStatus(LPNotification notification) {
        List<LPDeviceAccountStatusObservable> copy;
        synchronized (this) {
            copy = new ArrayList<>(observers);
        }
        for (LPDeviceAccountStatusObservable observer : copy) {
            observer.updateAccountStatus(notification);
        }
    }
}
