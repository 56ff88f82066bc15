package com.galsaza.report.ota;

import com.galsaza.report.firmware.UpgradeReporter;

/**
 * The OTA screen's upgrade reports; {@link UpgradeReporter} times and sends them.
 */
public class OtaReportManager {

    private static final OtaReportManager INSTANCE = new OtaReportManager();

    public static OtaReportManager getInstance() {
        return INSTANCE;
    }

    public void markStart() {
        UpgradeReporter.getInstance().start();
    }

    /** result: 1 done, 0 failed. */
    public void report(String uuid, String version, int result) {
        UpgradeReporter.getInstance().reportResult(uuid, version, result);
    }
}
