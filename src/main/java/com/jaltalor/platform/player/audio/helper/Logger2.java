/*
 * Static logger that writes under one fixed tag at verbose, debug or warn level and does nothing
 * unless the public enabled flag is set, which starts false.
 */
package com.jaltalor.platform.player.audio.helper;

import android.util.Log;

/**
 * 日志工具类。
 */
public class Logger2 {

    private static final String TAG = "FxPlayerTAG";
    public static boolean enabled;

    public static void verbose(Object... msgs) {
        if (enabled){
            StringBuilder builder = new StringBuilder();
            for (Object msg : msgs) {
                // Joins every argument with a trailing space, so verbose("A", 3) logs "A 3 "; null
                // arguments appear as "null".
                builder.append(msg).append(" ");
            }
            Log.v(TAG, builder.toString());
        }
    }
    public static void debug(Object... msgs) {
        if (enabled){
            StringBuilder builder = new StringBuilder();
            for (Object msg : msgs) {
                builder.append(msg).append(" ");
            }
            Log.d(TAG, builder.toString());
        }
    }
    public static void warn(Object... msgs) {
        if (enabled){
            StringBuilder builder = new StringBuilder();
            for (Object msg : msgs) {
                builder.append(msg).append(" ");
            }
            Log.w(TAG, builder.toString());
        }
    }

    public static void warnWithThrowable(String tag, String msg, Throwable throwable) {
        if (enabled){
            // The tag argument does not become the log tag; it is folded into the message as "tag
            // === msg".
            Log.w(TAG, tag+" === "+msg, throwable);
        }
    }

}
