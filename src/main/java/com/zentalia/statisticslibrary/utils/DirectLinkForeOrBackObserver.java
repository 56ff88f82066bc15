package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.MessageStatistic;

/**
 * Watches a direct-link (AP mode) setup session: the app going to the background (to join the
 * speaker's network in the system settings) or coming back is recorded as a step of that session.
 */
public class DirectLinkForeOrBackObserver implements StatisticObservable.Observer {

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
        ActionMoudleBean bean = new ActionMoudleBean();
        bean.setModule(module);
        bean.setLevel("INFO");
        bean.setPayload(ToolUtils.getNowTime());
        StatisticManager.getInstance().AddMoudle_Direct(bean);
    }
}
