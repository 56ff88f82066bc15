package com.galsaza.utils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

/**
 * A speaker's firmware upgrade started from the app: whether one is under way, and starting one
 * (the upgrade screen then runs it on the selected speaker).
 */
public class FirmwareUpdateWithApp {

    /** Whether an upgrade is under way; screens keep out of its way while it is. */
    public static class FirmwareUpdateState {
        public static boolean isUpdating = false;
    }

    /** Starts an upgrade. */
    public static class FirmwareUpdater {

        /** Makes the speaker the one to upgrade and marks an upgrade as under way. */
        public static void startUpdate(DeviceItem device) {
            WAApplication.instance.selectedDevice = device;
            FirmwareUpdateState.isUpdating = true;
        }

        public static void start(DeviceItem device) {
            startUpdate(device);
        }
    }
}
