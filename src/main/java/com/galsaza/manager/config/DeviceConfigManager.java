package com.galsaza.manager.config;

import com.galsaza.report.firmware.UpgradeReporter;

/**
 * The device configuration screens' upgrade reports; {@link UpgradeReporter} times and sends
 * them.
 */
public class DeviceConfigManager {

    private static final DeviceConfigManager INSTANCE = new DeviceConfigManager();

    public static DeviceConfigManager getInstance() {
        return INSTANCE;
    }

    public void onUpgradeStart() {
        UpgradeReporter.getInstance().start();
    }

    /** failed: 1 failed, 0 done. */
    public void onUpgradeFinish(String uuid, String version, int failed) {
        UpgradeReporter.getInstance().reportResult(uuid, version, failed == 1 ? 0 : 1);
    }
}
