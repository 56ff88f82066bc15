package com.ximalaya.ting.android.time;

import android.os.SystemClock;

/**
 * The trace library's clock. After {@link #init()} it counts from the wall time of that moment on
 * the monotonic clock, so a change of the phone's clock does not move the event times.
 */
public class TimeProvider {

    private static volatile long baseWallTime = -1;
    private static volatile long baseElapsed;

    public static synchronized void init() {
        baseWallTime = System.currentTimeMillis();
        baseElapsed = SystemClock.elapsedRealtime();
    }

    /** The current time in milliseconds. */
    public static long currentTimeMillis() {
        if (baseWallTime < 0) {
            return System.currentTimeMillis();
        }
        return baseWallTime + (SystemClock.elapsedRealtime() - baseElapsed);
    }
}
