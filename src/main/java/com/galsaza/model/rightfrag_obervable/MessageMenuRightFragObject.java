package com.galsaza.model.rightfrag_obervable;

/**
 * One message from RightFragObservable: its type and an optional MessageDataItem naming the
 * speaker whose row changed.
 */
public class MessageMenuRightFragObject {
    private RightFragType type;
    private Object message;

    public MessageMenuRightFragObject(RightFragType type, Object message) {
        this.type = type;
        this.message = message;
    }

    public RightFragType getType() {
        return type;
    }

    public Object getMessage() {
        return message;
    }
}
