/*
 * Carries one speaker's identity and addresses for the firmware-log requests in
 * FirmwareLogManager. There, bMasterDev picks which address and name a request uses, and security
 * picks both the client and the URL scheme.
 */
package com.galsaza.action.log.firmware;

/**
 * A speaker whose firmware log is to be fetched: a master, or a slave together with the master
 * it belongs to. For a slave, router holds the master's uuid.
 */
public class DeviceInfoParam {
    /**
     * When true, requests go to masterDevIP and are logged as masterName; when false, they go to
     * slaveDevIP and are logged as slaveName.
     */
    private boolean bMasterDev;
    private String masterName;
    private String slaveName;
    /**
     * Passed to ApiCallbacks.getInstance as the client key. A value starting with "https", in any
     * letter case, selects https; anything else, null included, gives http.
     */
    private String security;
    private String masterDevIP;
    private String slaveDevIP;
    private String uuid;
    private String router;

    public boolean isbMasterDev() {
        return bMasterDev;
    }

    public void setbMasterDev(boolean bMasterDev) {
        this.bMasterDev = bMasterDev;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public String getSlaveName() {
        return slaveName;
    }

    public void setSlaveName(String slaveName) {
        this.slaveName = slaveName;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getMasterDevIP() {
        return masterDevIP;
    }

    public void setMasterDevIP(String masterDevIP) {
        this.masterDevIP = masterDevIP;
    }

    public String getSlaveDevIP() {
        return slaveDevIP;
    }

    public void setSlaveDevIP(String slaveDevIP) {
        this.slaveDevIP = slaveDevIP;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRouter() {
        return router;
    }

    public void setRouter(String router) {
        this.router = router;
    }
}
