package com.galsaza.view.pagesdevconfig.bt_transmitter.data;

/**
 * Posted on the EventBus when the speaker's Bluetooth pairing changes: the pair state and the
 * address of the paired device.
 */
public class BTEventMessage {
    private final int pairState;
    private final String address;

    public BTEventMessage(int pairState, String address) {
        this.pairState = pairState;
        this.address = address;
    }
}
