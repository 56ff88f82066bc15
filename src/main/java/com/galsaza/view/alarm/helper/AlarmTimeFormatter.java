package com.galsaza.view.alarm.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time texts and time-zone offsets for alarms and the device clock.
 */
public class AlarmTimeFormatter {
    public static final float MILLIS_PER_HOUR = 60 * 60 * 1000f;

    /** "yyyy-MM-dd HH:mm:ss" in the phone's zone. */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** "yyyyMMddHHmmss" in the phone's zone, the form the device takes for its clock. */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    /** The phone's offset from UTC in hours, with daylight saving time when asked. */
    public static float getTimeZoneOffset(boolean withDst) {
        TimeZone tz = TimeZone.getDefault();
        int offset = withDst ? tz.getOffset(System.currentTimeMillis()) : tz.getRawOffset();
        return offset / MILLIS_PER_HOUR;
    }

    /** The daylight saving shift now in force, in hours (0 when none). */
    public static float getDstOffset() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getOffset(System.currentTimeMillis()) - tz.getRawOffset()) / MILLIS_PER_HOUR;
    }
}
