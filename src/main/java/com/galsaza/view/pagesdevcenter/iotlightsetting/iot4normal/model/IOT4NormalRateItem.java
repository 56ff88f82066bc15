package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model;

/**
 * A time row of the light schedule: the weekday label (rate), the weekday mask as two hex digits,
 * and the time as a 12-hour hour, a minute and AM/PM.
 */
public class IOT4NormalRateItem extends IOT4NormalTimeLightSwitchItem {
    private String rate = "";
    private String weekdayNum = "00";
    private int hour;
    private int mintue;
    private String apm = "";

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getWeekdayNum() {
        return weekdayNum;
    }

    public void setWeekdayNum(String weekdayNum) {
        this.weekdayNum = weekdayNum;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMintue() {
        return mintue;
    }

    public void setMintue(int mintue) {
        this.mintue = mintue;
    }

    public String getApm() {
        return apm;
    }

    public void setApm(String apm) {
        this.apm = apm;
    }
}
