package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model;

/**
 * A light report posted on the EventBus: its type (1 power, 2 brightness, 3 ignored, others
 * colour), the command it answers (1 is the on/off switch), whether the light is on and its
 * brightness.
 */
public class BrightnessEvent {
    private int type;
    private int command;
    private boolean on;
    private int brightness;

    public BrightnessEvent(int type, int command, boolean on, int brightness) {
        this.type = type;
        this.command = command;
        this.on = on;
        this.brightness = brightness;
    }

    public int getType() {
        return type;
    }

    public int getCommand() {
        return command;
    }

    public boolean isOn() {
        return on;
    }

    public int getBrightness() {
        return brightness;
    }
}
