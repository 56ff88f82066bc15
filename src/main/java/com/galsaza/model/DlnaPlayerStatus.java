package com.galsaza.model;

import java.util.Locale;

/**
 * Formats and reads the play times shown beside the seek bar. Times are whole seconds, as the
 * speaker's RelTime and TrackDuration give them.
 */
public class DlnaPlayerStatus {

    /**
     * "mm:ss", or "hh:mm:ss" from one hour on; negative times show as "00:00".
     */
    public static String getTimeTick(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String getTimeTotal(long seconds) {
        return getTimeTick(seconds);
    }

    /**
     * Reads "ss", "mm:ss" or "hh:mm:ss" (fractions of a second are dropped) back to seconds;
     * unreadable text gives 0.
     */
    public static long fromTimeString(String text) {
        if (text == null) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                int dot = part.indexOf('.');
                seconds = seconds * 60 + Long.parseLong(dot >= 0 ? part.substring(0, dot) : part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
