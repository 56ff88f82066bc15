package com.galsaza.view.alarm.bean;

import com.galsaza.app.WAApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the picked alarm time (hour, minute, AM/PM) and turns it into the UTC "HH:mm:ss" text
 * the device stores.
 */
public class AlarmTimeEncoder {
    private String hour = "00";
    private String minute = "00";
    private boolean am = true;

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public boolean isAm() {
        return am;
    }

    public void setAm(boolean am) {
        this.am = am;
    }

    /**
     * The picked local time on the device's date ("yyyy-MM-dd HH:mm:ss"; today when it does not
     * parse), as UTC "HH:mm:ss".
     */
    public String toUtcTime(WAApplication app, String deviceDateTime) {
        Calendar cal = Calendar.getInstance();
        if (deviceDateTime != null) {
            try {
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(deviceDateTime.trim());
                cal.setTime(d);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, parse(hour));
        cal.set(Calendar.MINUTE, parse(minute));
        cal.set(Calendar.SECOND, 0);
        SimpleDateFormat utc = new SimpleDateFormat("HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(cal.getTime());
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
