package com.galsaza.action.log;

import android.content.Context;

/**
 * The app logger as an object, for callers that log through an instance
 * ({@code DeviceLogger.INSTANCE}, {@code LogHelper.logger} and its other names). Each method writes
 * through {@link LogHelper.AppLogger}.
 */
public class DeviceLogger {

    public static final DeviceLogger INSTANCE = new DeviceLogger();

    private DeviceLogger() {
    }

    public void log(String tag, String msg) {
        LogHelper.AppLogger.log(tag, msg);
    }

    /** Logs a user-visible event, such as a dialog being shown. */
    public void logEvent(String tag, String msg) {
        LogHelper.AppLogger.info(tag, "[EVENT] " + msg);
    }

    public void info(String tag, String msg) {
        LogHelper.AppLogger.info(tag, msg);
    }

    public void debug(String tag, String msg) {
        LogHelper.AppLogger.debug(tag, msg);
    }

    public void d(String tag, String msg) {
        LogHelper.AppLogger.debug(tag, msg);
    }

    public void trace(String tag, String msg) {
        LogHelper.AppLogger.verbose(tag, msg);
    }

    public void warn(String tag, String msg) {
        LogHelper.AppLogger.warn(tag, msg);
    }

    public void error(String tag, String msg) {
        LogHelper.AppLogger.error(tag, msg);
    }

    /**
     * Sends the debug log that failed to upload earlier, if one is cached; the cache is cleared
     * once the upload succeeds.
     */
    public void sendLogs(Context context) {
        final LogCache cache = LogCache.getInstance();
        if (!cache.hasFailedLog()) {
            return;
        }
        LogInfoItem item = cache.getLogInfoItem();
        LogHelper.AppLogger.info("Feedback", "sendLogs: upload the cached log of " + item.feedback_type);
        LogUploader.getInstance().uploadLogs(item, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(com.galsaza.utils.IotResponses.HttpResponse response) {
                cache.clear();
                LogHelper.AppLogger.info("Feedback", "sendLogs onSuccess");
            }

            @Override
            public void onFailure(Exception e) {
                LogHelper.AppLogger.info("Feedback", "sendLogs onFailure: " + (e != null ? e.getMessage() : ""));
            }
        });
    }
}
