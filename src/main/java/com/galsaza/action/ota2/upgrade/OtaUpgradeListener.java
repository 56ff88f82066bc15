/*
 * Gets each status reading of an upgrade, then either the upgraded device or the status it failed
 * at.
 */
package com.galsaza.action.ota2.upgrade;

import com.galsaza.model.DeviceItem;
import com.zentalia.ota.config.OtaStatus;

/**
 * Told how an {@link OtaUpgradeTask} goes.
 */
public interface OtaUpgradeListener {
    void onStatusChanged(OtaStatus status);

    void onUpgradeSuccess(DeviceItem deviceItem);

    void onUpgradeFailed(OtaStatus status);
}
