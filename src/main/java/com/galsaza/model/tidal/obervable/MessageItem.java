package com.galsaza.model.tidal.obervable;

/**
 * One message on the {@link MessageBus}: its type and the sign-in state it carries.
 */
public class MessageItem {
    private final MessageType type;
    private TidalLoginStatus message;

    public MessageItem(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public TidalLoginStatus getMessage() {
        return message;
    }

    public void setMessage(TidalLoginStatus message) {
        this.message = message;
    }
}
