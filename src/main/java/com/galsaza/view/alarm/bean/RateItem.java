package com.galsaza.view.alarm.bean;

/**
 * One weekday row of the alarm repeat chooser: its label and whether it is ticked (1) or not (0).
 */
public class RateItem {
    public String label = "";
    public int selectState = 0;
}
