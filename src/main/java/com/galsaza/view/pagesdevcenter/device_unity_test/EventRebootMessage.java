package com.galsaza.view.pagesdevcenter.device_unity_test;

/**
 * Posted on the EventBus during the reboot test when a speaker goes (status 5) or comes back
 * (status 4): its address, the status and its UPnP UUID.
 */
public class EventRebootMessage {
    private final String devIP;
    private final int status;
    private String upnp_uuid;

    public EventRebootMessage(String devIP, int status) {
        this.devIP = devIP;
        this.status = status;
    }

    public void setUpnp_uuid(String upnp_uuid) {
        this.upnp_uuid = upnp_uuid;
    }
}
