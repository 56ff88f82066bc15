package com.galsaza.connect.session;

import com.zentalia.statisticslibrary.StatisticManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the requests that ask a speaker to join a Wi-Fi network during setup and reports each to the statistics library.
 */
public class ConnectSession {

    private static final ConnectSession INSTANCE = new ConnectSession();

    public static ConnectSession getInstance() {
        return INSTANCE;
    }

    private int requests = 0;

    public synchronized void onConnectRequested() {
        requests++;
        Map<String, String> event = new HashMap<>();
        event.put("count", String.valueOf(requests));
        StatisticManager.getInstance().ReportRecord_delay("info", "device_connect_requested", event);
    }
}
