package com.galsaza.action.ota2.device;

import com.galsaza.action.DeviceActions;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;

/**
 * Reads a speaker's current status (its DeviceProperty) once per request, for callers that poll
 * it while waiting for a change such as joining a group or coming back after an upgrade.
 */
public class DevicePropertyPoller {

    /** Told the status that was read, or why it could not be. */
    public interface PropertyListener {
        void onSuccess(DeviceProperty devStatus);

        void onFailure(Throwable e);
    }

    private static final DevicePropertyPoller INSTANCE = new DevicePropertyPoller();

    public static DevicePropertyPoller getInstance() {
        return INSTANCE;
    }

    public void requestDeviceProperty(DeviceItem device, final PropertyListener listener) {
        DeviceActions.getDeviceProperty(device, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String responseBody, DeviceProperty property) {
                listener.onSuccess(property);
            }

            @Override
            public void onFailure(Throwable error) {
                listener.onFailure(error);
            }
        });
    }
}
