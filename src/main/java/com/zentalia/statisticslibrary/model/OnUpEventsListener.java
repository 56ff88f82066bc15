package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.EventBackData;

import java.util.List;

/**
 * Result of sending a batch of events. onExpire hands back the batch when the stream credentials
 * have expired.
 */
public interface OnUpEventsListener {
    void onSuccess(EventBackData eventBackData);

    void onError(String error);

    void onExpire(List<String> eventMsgs);
}
