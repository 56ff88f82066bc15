package com.zentalia.statisticslibrary.model;

import java.util.Map;

/**
 * Result of a log upload. On success the map holds confirmationID and downloadUrl.
 */
public interface OnUpLoadLogListener {
    void onSuccess(Map<String, Object> result);

    void onFailed(Exception e);
}
