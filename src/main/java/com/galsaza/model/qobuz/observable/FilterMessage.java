package com.galsaza.model.qobuz.observable;

/**
 * A message between the Qobuz pages: its type and, for a login message, the login status.
 */
public class FilterMessage {
    private final MessageType type;
    private LoginStatus data;

    public FilterMessage(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public void setStatus(LoginStatus status) {
        this.data = status;
    }

    public LoginStatus getData() {
        return data;
    }
}
