package com.galsaza.utils;

/**
 * Compares speaker firmware release dates, written as "yyyyMMdd" (other text may follow).
 */
public class ReleaseVersionUtils {

    /** True when the release is on or after the given date; false when it can't be read. */
    public static boolean isAtLeast(String release, String date) {
        long r = leadingNumber(release);
        long d = leadingNumber(date);
        return r >= 0 && d >= 0 && r >= d;
    }

    public static boolean checkReleaseVersion(String release, String date) {
        return isAtLeast(release, date);
    }

    /** The digits the text starts with, -1 when there are none. */
    private static long leadingNumber(String text) {
        if (text == null) {
            return -1;
        }
        int end = 0;
        String t = text.trim();
        while (end < t.length() && Character.isDigit(t.charAt(end)) && end < 18) {
            end++;
        }
        return end == 0 ? -1 : Long.parseLong(t.substring(0, end));
    }
}
