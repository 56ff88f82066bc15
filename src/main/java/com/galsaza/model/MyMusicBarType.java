package com.galsaza.model;

/**
 * Kinds of bar on the My Music page.
 */
public enum MyMusicBarType {
    TYPE_LOCAL_PHONE,
    TYPE_USB_DISK,
    TYPE_TF_CARD,
    TYPE_WLAN,
    TYPE_EMPTY,
    TYPE_DEFINED_SONG_LIST,
    TYPE_DEFINED_ALL,
    TYPE_LAST_PLAYED
}
