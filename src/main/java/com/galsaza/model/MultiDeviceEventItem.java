package com.galsaza.model;

/**
 * EventBus message to the group dialog that the volumes ("volume type") or channels
 * ("channel type") of the speakers changed.
 */
public class MultiDeviceEventItem {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
