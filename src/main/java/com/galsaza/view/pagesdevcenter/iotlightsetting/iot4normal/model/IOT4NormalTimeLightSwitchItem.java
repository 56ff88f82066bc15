package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model;

/**
 * A row of the light schedule page. Types: 0 turn-off switch, 1 turn-off time, 2 turn-on switch,
 * 3 turn-on time.
 */
public class IOT4NormalTimeLightSwitchItem {
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
