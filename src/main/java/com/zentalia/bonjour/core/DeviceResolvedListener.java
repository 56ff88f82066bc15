/*
 * Receives every device record right after its address query completes.
 */
package com.zentalia.bonjour.core;

import com.zentalia.bonjour.model.ZentaLiaService;

public interface DeviceResolvedListener {

    void onDeviceResolved(ZentaLiaService device);

}
