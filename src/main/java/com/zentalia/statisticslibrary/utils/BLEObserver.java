package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;

/**
 * Watches a BLE setup session: the app going to the background or coming back while it runs is
 * recorded as a step of that session.
 */
public class BLEObserver extends DirectLinkForeOrBackObserver {

    @Override
    protected void record(String module) {
        StatisticManager.getInstance().AddModule(fill(new BLEConnectModel(), module));
    }
}
