package com.calvato;

import java.util.Observable;

/**
 * Tells the waiting searches that the speaker being set up answered on the network; the data is
 * the speaker's answer.
 */
public class DeviceFoundObservable extends Observable {

    private static final DeviceFoundObservable INSTANCE = new DeviceFoundObservable();

    public static DeviceFoundObservable getInstance() {
        return INSTANCE;
    }

    public void deviceFound(Object answer) {
        setChanged();
        notifyObservers(answer);
    }
}
