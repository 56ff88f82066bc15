/*
 * Single-method predicate that accepts or rejects a DeviceInfo.
 */
package com.lp.ble.scan;

import com.lp.ble.packet.DeviceInfo;

public interface DeviceFilter {
    boolean matches(DeviceInfo device);
}
