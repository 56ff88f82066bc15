package com.galsaza.common.report;

import com.zentalia.statisticslibrary.StatisticManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a failed speaker request (speaker, request, error text) as an error event to the statistics library.
 */
public class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String uuid, String request, String message) {
        Map<String, String> event = new HashMap<>();
        event.put("uuid", uuid);
        event.put("request", request);
        event.put("message", message);
        StatisticManager.getInstance().ReportRecord_delay("error", "device_request_failed", event);
    }
}
