package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.EventBackData;

/**
 * Result of sending one event. onExpire hands back the event when the stream credentials have
 * expired.
 */
public interface OnUpEventListener {
    void onSuccess(EventBackData eventBackData);

    void onError(String error);

    void onExpire(String eventMsg);
}
