package com.zentalia.lpmstidalui.util;

import java.util.Locale;

/**
 * Formats TIDAL durations, given in seconds, for the track rows.
 */
public class TimeUtils {

    /** "m:ss" below an hour and "h:mm:ss" from an hour on, e.g. 225 gives "3:45". */
    public static String formatDuration(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
