package com.galsaza.report.link;

import com.zentalia.statisticslibrary.StatisticManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Records how a speaker setup ended (1 connected, 0 failed) as an event to the statistics library.
 */
public class LinkResultRecorder {

    private static final LinkResultRecorder INSTANCE = new LinkResultRecorder();

    public static LinkResultRecorder getInstance() {
        return INSTANCE;
    }

    public void record(String uuid, int result) {
        Map<String, String> event = new HashMap<>();
        event.put("uuid", uuid);
        event.put("result", String.valueOf(result));
        StatisticManager.getInstance().ReportRecord_delay("info", "device_setup_result", event);
    }
}
