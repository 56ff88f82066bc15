package com.galsaza.view.alarm.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The days an alarm repeats on. Days are numbered 0 (Monday) to 6 (Sunday). With no day chosen
 * the alarm rings once. On the device the days travel as DaysSpecial: seven characters, one per
 * day from 0 to 6, '1' where the day is chosen, e.g. "1000001" for Monday and Sunday.
 */
public class AlarmDaysBean {
    private final List<Integer> days = new ArrayList<>();
    private boolean once = true;

    public void addDay(int day) {
        if (!days.contains(day)) {
            days.add(day);
        }
        once = false;
    }

    public void removeDay(int day) {
        days.remove(Integer.valueOf(day));
        if (days.isEmpty()) {
            once = true;
        }
    }

    public boolean containsDay(int day) {
        return days.contains(day);
    }

    public boolean isDaySelected(int day) {
        return containsDay(day);
    }

    public boolean hasDays() {
        return !days.isEmpty();
    }

    public List<Integer> getDays() {
        return new ArrayList<>(days);
    }

    public void setDays(List<Integer> other) {
        days.clear();
        if (other != null) {
            for (Integer d : other) {
                if (!days.contains(d)) {
                    days.add(d);
                }
            }
        }
        once = days.isEmpty();
    }

    public void clear() {
        days.clear();
        once = true;
    }

    public boolean isOnce() {
        return once;
    }

    public void setOnce(boolean once) {
        this.once = once;
    }

    public boolean isEveryday() {
        return days.size() == 7;
    }

    public String getDaysSpecial() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append(days.contains(i) ? '1' : '0');
        }
        return sb.toString();
    }

    public void setDaysSpecial(String special) {
        days.clear();
        if (special != null) {
            for (int i = 0; i < special.length() && i < 7; i++) {
                if (special.charAt(i) == '1') {
                    days.add(i);
                }
            }
        }
        once = days.isEmpty();
    }
}
