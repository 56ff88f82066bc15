/*
 * Forwards log messages to one static LPPrintLogListener, always under the ZentaliaLogRecord tag.
 * Until setListener is given a listener, or after it is given null, every call is dropped without
 * output.
 */
package com.zentalia.statisticslibrary.utils;

import com.zentalia.statisticslibrary.model.LPPrintLogListener;

public class LPLogRecordUtil {

    public static final String ZENTALIA_LOG_RECORD = "ZentaliaLogRecord";

    //打印日志信息
    private static LPPrintLogListener listener;

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public static void setListener(LPPrintLogListener listener) {
        LPLogRecordUtil.listener = listener;
    }

    public static void i(final String message) {
        if(listener != null){
            listener.i(ZENTALIA_LOG_RECORD,message);
        }
    }

    public static void d(final String message) {
        if(listener != null){
            listener.d(ZENTALIA_LOG_RECORD,message);
        }
    }

    public static void e(final String message) {
        if(listener != null){
            listener.e(ZENTALIA_LOG_RECORD,message);
        }
    }

    public static void v(final String message) {
        if(listener != null){
            listener.v(ZENTALIA_LOG_RECORD,message);
        }
    }

    public static void w(final String message) {
        if(listener != null){
            listener.w(ZENTALIA_LOG_RECORD,message);
        }
    }
}
