package com.galsaza.service.delayvolume;

/**
 * Told about a volume bar being dragged: when the drag starts, each volume to send while it
 * moves, and when it ends.
 */
public interface DelayedVolumeCallback {

    /** The volume (0..100) to send now. */
    void onVolumeChanged(int volume);

    /** The user started dragging. */
    default void onStart() {
    }

    /** The user started dragging (same moment as {@link #onStart()}). */
    default void onDragStart() {
    }

    /** The user let go of the bar; the last volume has been sent. */
    default void onTrackingStopped() {
    }

    /** The user let go of the bar (same moment as {@link #onTrackingStopped()}). */
    default void onVolumeReleased() {
    }
}
