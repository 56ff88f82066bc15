package com.galsaza.model.albuminfo;

/**
 * One message from AlbumInfoManager: its type and an optional payload (the blurred cover as an
 * Object[], or the alarm item or days that changed).
 */
public class AlbumInfoMessage {
    private MessageAlbumType type;
    private Object data;

    public AlbumInfoMessage(MessageAlbumType type) {
        this.type = type;
    }

    public AlbumInfoMessage(MessageAlbumType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public MessageAlbumType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AlbumInfoMessage [type=" + type + "]";
    }
}
