package com.galsaza.service.online_service.discovery;

import com.galsaza.app.WAApplication;
import com.galsaza.service.UpnpDeviceManager;
import com.zentalia.bonjour.model.ZentaLiaService;

/**
 * What the app does when mDNS sees a speaker come or go: a known speaker is refreshed and an
 * unknown one is looked for by a UPnP search; a speaker that left is taken offline.
 */
public class OnlineDeviceHandler {

    public static void handleOnline(ZentaLiaService service) {
        if (service == null || service.getUuid() == null) {
            return;
        }
        String uuid = service.getUuid();
        if (UpnpDeviceManager.getInstance().findDeviceByUuid(uuid) != null && WAApplication.upnpDeviceManager != null) {
            WAApplication.upnpDeviceManager.refreshDevice(uuid);
        } else if (WAApplication.instance.serviceController != null) {
            WAApplication.instance.serviceController.search();
        }
    }

    public static void handleOffline(ZentaLiaService service) {
        if (service == null || service.getUuid() == null || WAApplication.upnpDeviceManager == null) {
            return;
        }
        WAApplication.upnpDeviceManager.removeOfflineDevice(service.getUuid());
    }
}
