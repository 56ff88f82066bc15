package com.galsaza.action.firmware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.DeviceActions;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;

/**
 * Asks a speaker for its status and tells the listener, on the main thread, whether it has a new
 * firmware version it can upgrade to. A speaker that does not answer has none.
 */
public class FirmwareChecker {

    public static void check(Context context, DeviceItem device, final FirmwareCheckListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        DeviceActions.getDeviceProperty(device, new DeviceActions.PropertyCallback() {
            @Override
            public void onSuccess(String responseBody, final DeviceProperty property) {
                final boolean valid = property != null && property.hasNewVersion();
                main.post(() -> listener.onResult(valid));
            }

            @Override
            public void onFailure(Throwable error) {
                main.post(() -> listener.onResult(false));
            }
        });
    }
}
