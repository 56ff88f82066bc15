/*
 * Describes one alarm as a music list inherited from LPPlayMusicList, plus alarm strings (time,
 * name, trigger, repeat, type, volume, index and context) and an enable flag. Callers fill it
 * through setters and read it back through getters, and none of them validate or convert values.
 * Nested classes offer string constants for the trigger and type fields.
 */
package com.zentalia.lpmdpkit.bean;

import com.zentalia.lpmdpkit.utils.GsonUtils;

public class LPAlarmList extends LPPlayMusicList {
    private String time;

    private String alarmName;

    private boolean enable;

    /**
     * Plain string; setTrigger stores any value, including but not limited to the LPAlarmTrigger
     * constants.
     */
    private String trigger;

    private String repeat;

    /**
     * Plain string like trigger; the LPAlarmType constants are PlayQueue and PlayKeyMap.
     */
    private String type;

    private String volume;

    private String alarmIndex;

    private String context;

    {
        // The instance initializer runs before any constructor body, so repeat starts as seven
        // zero fields while every other alarm field starts null and enable starts false.
        repeat = "0:0:0:0:0:0:0"; //Default
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setAlarmName(String alarmName) {
        this.alarmName = alarmName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    public void setAlarmIndex(String alarmIndex) {
        this.alarmIndex = alarmIndex;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getTime() {
        return time;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getTrigger() {
        return trigger;
    }

    public String getRepeat() {
        return repeat;
    }

    public String getType() {
        return type;
    }

    public String getVolume() {
        return volume;
    }

    public String getAlarmIndex() {
        return alarmIndex;
    }

    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        // Output is labelled LPAlarmClockList and prints alarmName under the key clockName, so
        // search logs by those names. Account, header, list and index come from the parent, with
        // list passed through GsonUtils.toJson3.
        return "LPAlarmClockList{" +
                "time='" + time + '\'' +
                ", clockName='" + alarmName + '\'' +
                ", enable='" + enable + '\'' +
                ", trigger='" + trigger + '\'' +
                ", repeat='" + repeat + '\'' +
                ", type='" + type + '\'' +
                ", volume='" + volume + '\'' +
                ", alarmIndex='" + alarmIndex + '\'' +
                ", context='" + context + '\'' +
                ", account=" + account +
                ", header=" + header +
                ", list=" + GsonUtils.toJson3(list) +
                ", index=" + index +
                '}';
    }

    /**
     * 定时触发时间类型
     */
    public static class LPAlarmTrigger {

        /**
         * 仅一次
         */
        public static final String LP_ALARM_TRIGGER_ONCE = "Once";

        /**
         * 每周
         */
        public static final String LP_ALARM_TRIGGER_EVERYWEEK = "EveryWeek";

        /**
         * 每天
         */
        public static final String LP_ALARM_TRIGGER_EVERYDAY = "EveryDay";
    }

    /**
     * String constants for the type field; setType does not restrict values to them.
     */
    public static class LPAlarmType {

        /**
         * 播放队列
         */
        public static final String LP_ALARM_PLAYQUEUE = "PlayQueue";

        /**
         * 播放桌面的playkeymap
         */
        public static final String LP_ALARM_PLAYKEYMAP = "PlayKeyMap";
    }

}
