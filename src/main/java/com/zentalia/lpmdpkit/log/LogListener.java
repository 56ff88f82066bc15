/*
 * Receives tagged log messages at three levels: info, debug and error.
 */
package com.zentalia.lpmdpkit.log;

public interface LogListener {
    void info(String tag, String info);

    void debug(String tag, String info);

    void error(String tag, String info);
}
