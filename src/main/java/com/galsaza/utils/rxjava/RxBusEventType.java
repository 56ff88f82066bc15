package com.galsaza.utils.rxjava;

/**
 * The kinds of event sent on the app's RxBus.
 */
public enum RxBusEventType {
    /** A speaker was found and added; the event object is its DeviceItem. */
    DEVICE_ADD,
    /** A speaker's PDA (voice account) login state changed; the event object is a Boolean. */
    EVENT_PDA_LOGIN_STATUS
}
