package com.galsaza.action.apcheck;

import android.content.Context;

import com.galsaza.action.DeviceActions;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;

/**
 * Asks the speaker for its status and tells whether it is connected to a router (netstat 2);
 * a speaker that does not answer counts as not connected.
 */
public class ApChecker {

    private static final int NETSTAT_CONNECTED = 2;

    public static void checkAp(Context context, DeviceItem device, final ApCheckCallback callback) {
        DeviceActions.getDeviceProperty(device, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String responseBody, DeviceProperty property) {
                callback.onResult(property != null && property.netstat == NETSTAT_CONNECTED);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onResult(false);
            }
        });
    }
}
