package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.os.Handler;

import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

import java.util.List;

/**
 * The alarms of the selected device: each row shows the alarm's local time, in 24-hour or
 * 12-hour form, its name, and whether it is on. The list may be in edit mode, which the page
 * leaves before opening an alarm or adding one.
 */
public class AlarmListAdapter extends TickListAdapter<AlarmInfo> {
    private final Handler handler;
    private boolean editMode = false;
    private boolean is24Hour = false;

    public AlarmListAdapter(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    public void setAlarms(List<AlarmInfo> alarms) {
        replaceData(alarms);
    }

    public List<AlarmInfo> getAlarms() {
        return data;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void exitEditMode() {
        if (editMode) {
            editMode = false;
            handler.post(this::notifyDataSetChanged);
        }
    }

    public void set24HourFormat(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    @Override
    protected String textOf(int position, AlarmInfo alarm) {
        String time = alarm.getLocalTime();
        return formatTime(time == null ? null : time.substring(time.indexOf(' ') + 1)) + "  " + (alarm.getName() == null ? "" : alarm.getName());
    }

    @Override
    protected boolean isTicked(AlarmInfo alarm) {
        return alarm.getEnable() == AlarmInfo.AlarmEnable.Enable;
    }

    /** "HH:mm:ss" as "HH:mm", or as "h:mm AM/PM" in 12-hour form; other text as it is. */
    private String formatTime(String time) {
        if (time == null || time.length() < 5 || time.charAt(2) != ':') {
            return time == null ? "" : time;
        }
        String hm = time.substring(0, 5);
        if (is24Hour) {
            return hm;
        }
        try {
            int h = Integer.parseInt(hm.substring(0, 2));
            String period = h < 12 ? "AM" : "PM";
            int h12 = h % 12 == 0 ? 12 : h % 12;
            return h12 + hm.substring(2) + " " + period;
        } catch (NumberFormatException e) {
            return hm;
        }
    }
}
