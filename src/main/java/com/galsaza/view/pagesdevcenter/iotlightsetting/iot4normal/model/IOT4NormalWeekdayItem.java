package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model;

import java.io.Serializable;

/**
 * A weekday row of the light schedule's repeat page: title, abbreviation, mask bit (two hex
 * digits) and whether it is chosen. AllWeekday lists every day then Sunday to Saturday as
 * {abbreviation, mask}; the masks of the days add up to the every-day mask "7F".
 */
public class IOT4NormalWeekdayItem implements Serializable {
    public static final String[][] AllWeekday = {
            {"Everyday", "7F"},
            {"Sun", "01"},
            {"Mon", "02"},
            {"Tue", "04"},
            {"Wed", "08"},
            {"Thu", "10"},
            {"Fri", "20"},
            {"Sat", "40"},
    };

    private String title = "";
    private String abbreviation = "";
    private String number = "00";
    private boolean enable;

    /**
     * The label of a weekday mask: "Everyday" for "7F", else the abbreviations of its days
     * separated by spaces ("03" gives "Sun Mon"); "" when it is no hex number.
     */
    public static String parseWeekday(String weekdayNum) {
        int mask;
        try {
            mask = Integer.parseInt(weekdayNum, 16);
        } catch (Exception e) {
            return "";
        }
        if (mask == Integer.parseInt(AllWeekday[0][1], 16)) {
            return AllWeekday[0][0];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < AllWeekday.length; i++) {
            if ((mask & Integer.parseInt(AllWeekday[i][1], 16)) != 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(AllWeekday[i][0]);
            }
        }
        return sb.toString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
