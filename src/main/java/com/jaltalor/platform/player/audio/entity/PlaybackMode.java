package com.jaltalor.platform.player.audio.entity;

/**
 * The order in which the phone's player moves through its list. Stored by ordinal, so the order
 * of the constants must not change.
 */
public enum PlaybackMode {
    SEQUENCE,
    LIST_LOOP,
    SINGLE_LOOP,
    RANDOM
}
