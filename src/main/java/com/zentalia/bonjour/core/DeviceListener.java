/*
 * BonjourManager's per-device events: online, offline, changed details, or found again unchanged.
 */
package com.zentalia.bonjour.core;

import com.zentalia.bonjour.model.ZentaLiaService;

public interface DeviceListener {

    void onDeviceOnline(ZentaLiaService device);

    void onDeviceOffline(ZentaLiaService device);

    void onDeviceUpdate(ZentaLiaService device);

    public void onDeviceReady(ZentaLiaService zentaLiaService);
}
