package com.galsaza.action.log.error;

import com.galsaza.action.log.AppLogger;

/**
 * Takes note of a debug-log upload that broke off with an exception before it could report back.
 */
public class LogErrorHandler {

    private static int errorCount = 0;

    /** Logs the failed upload and counts it. */
    public static synchronized void onError() {
        errorCount++;
        AppLogger.error("Feedback", "uploadLogs: upload aborted by an exception (" + errorCount + " so far)");
    }
}
