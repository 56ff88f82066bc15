/*
 * Starts a FirmwareUpdater for one device and relays its status, completion and failure to the
 * listener, dropping them once cancel has run or while no listener is set.
 */
package com.galsaza.action.ota2.upgrade;

import com.galsaza.action.ota2.model.LPOTAConfiguration;
import com.galsaza.model.DeviceItem;
import com.zentalia.ota.FirmwareUpdater;
import com.zentalia.ota.config.OtaStatus;
import com.zentalia.ota.presenter.OtaListener;

/**
 * One over-the-air upgrade of a speaker, run by a {@link FirmwareUpdater} paced by the given
 * configuration. Its readings reach the listener until the task is cancelled.
 */
public class OtaUpgradeTask {
    private final DeviceItem device;
    private final LPOTAConfiguration configuration;
    private OtaUpgradeListener listener;
    /**
     * Volatile because cancel may run on a thread other than the updater's callbacks. Once set it
     * is never cleared, so a cancelled task stays silent.
     */
    private volatile boolean cancelled = false;

    public OtaUpgradeTask(DeviceItem device, LPOTAConfiguration configuration) {
        this.device = device;
        this.configuration = configuration;
    }

    public void setListener(OtaUpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * Each call creates and starts its own FirmwareUpdater with the stored device and
     * configuration.
     */
    public void start() {
        new FirmwareUpdater(device, configuration, new OtaListener() {
            @Override
            public void onStatus(OtaStatus s) {
                if (!cancelled && listener != null) {
                    listener.onStatusChanged(s);
                }
            }

            @Override
            public void onComplete(DeviceItem deviceItem) {
                if (!cancelled && listener != null) {
                    listener.onUpgradeSuccess(deviceItem);
                }
            }

            @Override
            public void onFailure(OtaStatus s) {
                if (!cancelled && listener != null) {
                    listener.onUpgradeFailed(s);
                }
            }
        }).startUpdate();
    }

    /**
     * Only silences the callbacks, since the task keeps no reference to the FirmwareUpdater it
     * started.
     */
    public void cancel() {
        cancelled = true;
    }
}
