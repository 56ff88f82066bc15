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
        record(module);
    }

    /** Records the step under the given module name in this observer's session. */
    protected void record(String module) {
        StatisticManager.getInstance().AddMoudle_Direct(fill(new ActionMoudleBean(), module));
    }

    /** Sets the module, level INFO and the current time as payload on the step. */
    protected static <T extends ActionMoudleBean> T fill(T bean, String module) {
        bean.setModule(module);
        bean.setLevel("INFO");
        bean.setPayload(ToolUtils.getNowTime());
        return bean;
    }
}
