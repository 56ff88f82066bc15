package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.BLEConnectModel;
import com.zentalia.statisticslibrary.bean.MessageStatistic;

/**
 * Watches a BLE setup session: the app going to the background or coming back while it runs is
 * recorded as a step of that session.
 */
public class BLEObserver implements StatisticObservable.Observer {

    @Override
    public void update(MessageStatistic messageStatistic) {
        if (messageStatistic == null) {
            return;
        }
        String module;
        if ("DIRECTLINK_FORE".equals(messageStatistic.getType())) {
            module = "appForeground";
        } else if ("DIRECTLINK_BACK".equals(messageStatistic.getType())) {
            module = "appBackground";
        } else {
            return;
        }
        BLEConnectModel model = new BLEConnectModel();
        model.setModule(module);
        model.setLevel("INFO");
        model.setPayload(ToolUtils.getNowTime());
        StatisticManager.getInstance().AddModule(model);
    }
}
