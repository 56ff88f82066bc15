package com.galsaza.model;

/**
 * A play queue event of one speaker: which value changed (the play list name or the current
 * index) and its new value, as the speaker reported it.
 */
public class PlayQueueMessage {

    public enum PlayQueueMessageType {
        CurretPlayListName,
        CurrentIndex
    }

    private String uuid;
    private PlayQueueMessageType type;
    private String value;

    public PlayQueueMessage(String uuid, PlayQueueMessageType type, String value) {
        this.uuid = uuid;
        this.type = type;
        this.value = value;
    }

    public String getUuid() {
        return uuid;
    }

    public PlayQueueMessageType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
