package com.zentalia.statisticslibrary.model;

/**
 * Receives the statistics library's log lines, one method per level.
 */
public interface LPPrintLogListener {
    void i(String tag, String msg);

    void d(String tag, String msg);

    void e(String tag, String msg);

    void v(String tag, String msg);

    void w(String tag, String msg);
}
