package com.galsaza.service.online_service.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;

/**
 * Receives "LOCAL_ONLINE_NOTIFY_DEVICE" (a speaker announced itself over the local TCP channel,
 * its UUID in the "uuid" extra): a known speaker is refreshed, else a UPnP search looks for it.
 */
public class LocalOnlineBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String uuid = intent == null ? null : intent.getStringExtra("uuid");
        if (uuid != null && UpnpDeviceManager.getInstance().findDeviceByUuid(uuid) != null
                && WAApplication.upnpDeviceManager != null) {
            WAApplication.upnpDeviceManager.refreshDevice(uuid);
        } else if (WAApplication.instance.serviceController != null) {
            WAApplication.instance.serviceController.search();
        }
    }
}
