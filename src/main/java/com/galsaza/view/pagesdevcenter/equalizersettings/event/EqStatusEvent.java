package com.galsaza.view.pagesdevcenter.equalizersettings.event;

/**
 * A speaker's equalizer report: the speaker's UUID, the MCU command it came with (such as
 * "MCU+PAS+" or "MCU+EQS+") and the number that followed.
 */
public class EqStatusEvent {
    private final String uuid;
    private final String command;
    private final int value;

    public EqStatusEvent(String uuid, String command, int value) {
        this.uuid = uuid;
        this.command = command;
        this.value = value;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCommand() {
        return command;
    }

    public int getValue() {
        return value;
    }
}
