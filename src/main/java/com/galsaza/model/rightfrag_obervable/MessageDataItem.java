package com.galsaza.model.rightfrag_obervable;

import java.io.Serializable;

/**
 * The speaker a device list message is about, with an optional value (the volume as an Integer).
 * Travels in a Bundle, so it is Serializable.
 */
public class MessageDataItem implements Serializable {
    public String strDevUUID;
    public Object obj;
}
