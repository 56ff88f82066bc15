package com.zentalia.statisticslibrary.bean;

/**
 * A message handed to the statistics observers; its type names what happened (e.g. DIRECTLINK_FORE, DIRECTLINK_BACK).
 */
public class MessageStatistic {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
