package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.model;

import com.galsaza.model.DeviceItem;

/**
 * One speaker in a choose-speakers list (such as grouping): the speaker, its UUID, whether it is
 * chosen and whether the user may change that.
 */
public class EasylinkEntry {

    private DeviceItem device;
    private String uuid;
    private boolean selected;
    private boolean editable = true;

    /**
     * Copies every field of from into to.
     */
    public static void copyFrom(EasylinkEntry to, EasylinkEntry from) {
        to.device = from.device;
        to.uuid = from.uuid;
        to.selected = from.selected;
        to.editable = from.editable;
    }

    public DeviceItem getDevice() {
        return device;
    }

    public void setDevice(DeviceItem device) {
        this.device = device;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
