package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.bean.ActionMoudleBean;
import com.zentalia.statisticslibrary.bean.MessageStatistic;

/**
 * Registered once the phone connects to the speaker's network: every message handed on through
 * StatisticManager.notifyDirectLink (other than the app's foreground and background messages) is
 * recorded as a step of the direct-link session, under its type.
 */
public class DirectLinkObserver implements StatisticObservable.Observer {

    @Override
    public void update(MessageStatistic messageStatistic) {
        if (messageStatistic == null || messageStatistic.getType() == null) {
            return;
        }
        if ("DIRECTLINK_FORE".equals(messageStatistic.getType()) || "DIRECTLINK_BACK".equals(messageStatistic.getType())) {
            return;
        }
        ActionMoudleBean bean = new ActionMoudleBean();
        bean.setModule(messageStatistic.getType());
        bean.setLevel("INFO");
        bean.setPayload(ToolUtils.getNowTime());
        StatisticManager.getInstance().AddMoudle_Direct(bean);
    }
}
