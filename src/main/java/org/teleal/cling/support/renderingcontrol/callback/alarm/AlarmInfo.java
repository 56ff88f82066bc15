package org.teleal.cling.support.renderingcontrol.callback.alarm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One alarm of the speaker: its name (clock_N), how it plays (a queue or a preset key), when it
 * fires (the time in UTC, once or on the chosen week days), the volume and the queue name or key
 * it plays (the context).
 */
public class AlarmInfo {

    /** What the alarm plays: a stored queue, or a preset key. */
    public enum AlarmMethod {
        PlayQueue, PlayKeyMap
    }

    public enum AlarmEnable {
        Enable
    }

    /** When the alarm repeats; the chosen days travel in DaysSpecial. */
    public enum AlarmTrigger {
        Once, EveryDay
    }

    private String name = "";
    private AlarmMethod method = AlarmMethod.PlayQueue;
    private AlarmEnable enable = AlarmEnable.Enable;
    private AlarmTrigger trigger = AlarmTrigger.Once;
    private String daysSpecial = "";
    private String utcTime = "";
    private String context = "";
    private String volume = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AlarmMethod getMethod() {
        return method;
    }

    public void setMethod(AlarmMethod method) {
        this.method = method;
    }

    public AlarmEnable getEnable() {
        return enable;
    }

    public void setEnable(AlarmEnable enable) {
        this.enable = enable;
    }

    public AlarmTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(AlarmTrigger trigger) {
        this.trigger = trigger;
    }

    public String getDaysSpecial() {
        return daysSpecial;
    }

    public void setDaysSpecial(String daysSpecial) {
        this.daysSpecial = daysSpecial;
    }

    /** The alarm time as the speaker keeps it, "HH:mm:ss" in UTC. */
    public String getUTCTime() {
        return utcTime;
    }

    public void setUTCTime(String utcTime) {
        this.utcTime = utcTime;
    }

    /**
     * The alarm time in the phone's time zone, "yyyy-MM-dd HH:mm:ss" (the alarm form reads the
     * time after the space); the UTC text as it is when it does not parse.
     */
    public String getLocalTime() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date time = utc.parse(utc.format(new Date()).substring(0, 11) + utcTime);
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            local.setTimeZone(TimeZone.getDefault());
            return local.format(time);
        } catch (ParseException e) {
            return utcTime;
        }
    }

    /** The queue name (after a "clock_N" prefix) or the preset key the alarm plays. */
    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = String.valueOf(volume);
    }

    /**
     * A copy with the same values, so the copy can be edited without changing this alarm.
     */
    public AlarmInfo deepCopy() {
        AlarmInfo copy = new AlarmInfo();
        copy.name = name;
        copy.method = method;
        copy.enable = enable;
        copy.trigger = trigger;
        copy.daysSpecial = daysSpecial;
        copy.utcTime = utcTime;
        copy.context = context;
        copy.volume = volume;
        return copy;
    }
}
