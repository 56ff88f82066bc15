package com.galsaza.model;

/**
 * A speaker just set up on Wi-Fi, handed to the rename page: a copy of its DeviceItem that also
 * records how it was found ("upnp").
 */
public class DeviceWFUPItem extends DeviceItem {
    public String foundBy;

    public DeviceWFUPItem(String foundBy, DeviceItem device) {
        this.foundBy = foundBy;
        this.uuid = device.uuid;
        this.ssidName = device.ssidName;
        this.Name = device.Name;
        this.Router = device.Router;
        this.RouterAlias = device.RouterAlias;
        this.IP = device.IP;
        this.project = device.project;
        this.pendSlave = device.pendSlave;
        this.pendMask = device.pendMask;
        this.expired = device.expired;
        this.Version = device.Version;
        this.devStatus = device.devStatus;
        this.devInfoExt = device.devInfoExt;
        this.groupName = device.groupName;
    }
}
