package com.galsaza.report.firmware;

import com.zentalia.statisticslibrary.StatisticManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a firmware upgrade from the upgrade screen to the statistics library: when it starts, and its result (1 done, 0 failed) with the time it took.
 */
public class UpgradeReporter {

    private static final UpgradeReporter INSTANCE = new UpgradeReporter();

    public static UpgradeReporter getInstance() {
        return INSTANCE;
    }

    private long startTime = 0;

    /** Marks the start of an upgrade. */
    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void reportResult(String uuid, String version, int result) {
        Map<String, String> event = new HashMap<>();
        event.put("uuid", uuid);
        event.put("version", version);
        event.put("result", String.valueOf(result));
        event.put("duration_ms", String.valueOf(startTime == 0 ? 0 : System.currentTimeMillis() - startTime));
        StatisticManager.getInstance().ReportRecord_delay("info", "firmware_upgrade", event);
    }
}
