package com.galsaza.model.rightfrag_obervable;

import com.galsaza.model.DeviceItem;

import java.util.Observable;

/**
 * Singleton Observable for the device list page: speakers and slaves found or lost, status
 * changes, and updates of one speaker's row. Each notify posts one MessageMenuRightFragObject.
 */
public class RightFragObservable extends Observable {
    private static final RightFragObservable instance = new RightFragObservable();

    private RightFragObservable() {
    }

    public static RightFragObservable getInstance() {
        return instance;
    }

    private synchronized void post(RightFragType type, Object message) {
        setChanged();
        notifyObservers(new MessageMenuRightFragObject(type, message));
    }

    public void notifyDeviceAdded() {
        post(RightFragType.TYPE_DEVICE_ADDED, null);
    }

    public void notifyDeviceRemoved() {
        post(RightFragType.TYPE_DEVICE_REMOVED, null);
    }

    public void notifySlaveAdded() {
        post(RightFragType.TYPE_SLAVE_ADDED, null);
    }

    public void notifySlaveRemoved() {
        post(RightFragType.TYPE_SLAVE_REMOVED, null);
    }

    /**
     * A speaker's state changed (name, mask, current speaker); the list redraws.
     */
    public void notifyDeviceChanged() {
        post(RightFragType.TYPE_DEVICE_STATUS, null);
    }

    public void notifyDeviceSwitched() {
        post(RightFragType.TYPE_DEVICE_STATUS, null);
    }

    public void notifyChanged() {
        post(RightFragType.TYPE_DEVICE_STATUS, null);
    }

    /**
     * The speakers were regrouped (or the grouping timed out); the list is read again.
     */
    public void notifyRefresh() {
        post(RightFragType.TYPE_DEVICE_ADDED, null);
    }

    public void notifyFinished() {
        post(RightFragType.TYPE_DEVICE_ADDED, null);
    }

    /**
     * Redraws the whole row of the speaker the item names.
     */
    public void sendMessage(MessageDataItem item) {
        post(RightFragType.TYPE_DRAGUI_ALL, item);
    }

    public void publish(MessageDataItem item) {
        sendMessage(item);
    }

    /**
     * Sends a row update of the given kind for one speaker, with an optional value.
     */
    public void notifyRow(RightFragType type, String uuid, Object value) {
        MessageDataItem item = new MessageDataItem();
        item.strDevUUID = uuid;
        item.obj = value;
        post(type, item);
    }

    /**
     * A speaker must be upgraded: the main screen opens the forced upgrade page for it.
     */
    public void notifyUpdateFirmware(DeviceItem device) {
        post(RightFragType.TYPE_UPDATE_FIRMWARE, device);
    }

    /**
     * After the speakers' state was reset, the list is read again.
     */
    public void reset() {
        post(RightFragType.TYPE_DEVICE_ADDED, null);
    }
}
