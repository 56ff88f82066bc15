package com.galsaza.utils;

import android.content.res.Resources;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Durations and dates as text.
 */
public class TimeUtils {

    /** A duration in seconds as "M:SS", or "H:MM:SS" from one hour on. */
    public static String formatDuration(long seconds) {
        long s = Math.max(0, seconds);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        }
        return String.format(Locale.US, "%d:%02d", m, sec);
    }

    /** A date given in seconds since 1970, in the medium form of the resources' locale. */
    public static String formatDate(long seconds, Resources resources) {
        Locale locale = resources.getConfiguration().locale;
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(seconds * 1000));
    }
}
