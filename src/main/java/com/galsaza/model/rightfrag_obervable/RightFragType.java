/*
 * Names each kind of message RightFragObservable posts for the device list page, pairing a display
 * name with an action string.
 */
package com.galsaza.model.rightfrag_obervable;

/**
 * Kinds of message for the device list page: a display name and the action string the observers
 * match on.
 */
public enum RightFragType {
    /**
     * Posted when a speaker is found, and also by notifyRefresh, notifyFinished and reset, so the
     * whole list is read again.
     */
    TYPE_DEVICE_ADDED("Device Added", "Action_Device_Added"),
    TYPE_DEVICE_REMOVED("Device Removed", "Action_Device_Removed"),
    TYPE_SLAVE_ADDED("Slave Added", "Action_Slave_Added"),
    TYPE_SLAVE_REMOVED("Slave Removed", "Action_Slave_Removed"),
    /**
     * Shared by notifyDeviceChanged, notifyDeviceSwitched and notifyChanged.
     */
    TYPE_DEVICE_STATUS("Device Status", "Action_Device__Update_Status"),
    /**
     * Carries a DeviceItem rather than a MessageDataItem.
     */
    TYPE_UPDATE_FIRMWARE("Update Firmware", "Update_Firmware_Fabriq"),
    TYPE_DRAGUI_ALL("DragUI All", "Action_Update_DragUI_All"),
    /**
     * Sent through notifyRow with a speaker's uuid and an optional value, while TYPE_DRAGUI_ALL
     * comes from sendMessage.
     */
    TYPE_DRAGUI_VOLUME("DragUI Volume", "Action_Update_DragUI_Volume"),
    TYPE_DRAGUI_GROUP_VOLUME("DragUI Group Volume", "Action_Update_DragUI_Group_Volume"),
    TYPE_DRAGUI_VERSION("DragUI Version", "Action_Update_DragUI_Version"),
    TYPE_DRAGUI_BATTERY("DragUI Battery", "Action_Update_DragUI_Battery"),
    TYPE_DRAGUI_ALBUMINFO("DragUI AlbumInfo", "Action_Update_DragUI_AlbumInfo"),
    TYPE_DRAGUI_CHANNEL("DragUI Channel", "Action_Update_DragUI_Channel");

    public final String name;
    public final String action;

    RightFragType(String name, String action) {
        this.name = name;
        this.action = action;
    }
}
