package org.teleal.cling.support.playqueue.callback.model;

/**
 * Streaming quality levels of a play queue; a queue's Quality element carries the ordinal.
 */
public enum EQuality {
    COMPRESS_DEFINITION
}
