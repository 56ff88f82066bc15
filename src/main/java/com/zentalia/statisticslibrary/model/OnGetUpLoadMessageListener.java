package com.zentalia.statisticslibrary.model;

import com.zentalia.statisticslibrary.bean.UpLoadMessage;

/**
 * Result of the log-upload request. code is the HTTP status, or 0 when no reply came.
 */
public interface OnGetUpLoadMessageListener {
    void onSuccess(UpLoadMessage upLoadMessage);

    void onFaile(Exception e, int code);
}
