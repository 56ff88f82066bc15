package com.galsaza.model.menuslide;

/**
 * One message from MenuSlideManager: its type and an optional payload (the menu list, a play
 * queue message, an MCU status or a boxed flag).
 */
public class MessageMenuObject {
    private MessageMenuType type;
    private Object message;

    public MessageMenuObject(MessageMenuType type) {
        this.type = type;
    }

    public MessageMenuType getType() {
        return type;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }
}
