/*
 * Receives each device whose delayed offline message has fired.
 */
package com.zentalia.bonjour.core;

import com.zentalia.bonjour.model.ZentaLiaService;

public interface OfflineListener {
    void onOffline(ZentaLiaService device);
}
