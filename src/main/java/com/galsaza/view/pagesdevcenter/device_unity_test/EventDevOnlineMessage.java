package com.galsaza.view.pagesdevcenter.device_unity_test;

/**
 * Posted on the EventBus during the online/offline test when a speaker comes (status 4) or goes
 * (status 5): its address, the status and its UUID.
 */
public class EventDevOnlineMessage {
    private String devIP;
    private int status;
    private String uuid;

    public void setDevIP(String devIP) {
        this.devIP = devIP;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
