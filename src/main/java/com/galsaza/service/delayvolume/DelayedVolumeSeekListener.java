package com.galsaza.service.delayvolume;

import android.widget.SeekBar;

/**
 * A volume bar's listener that passes the user's volume on at most once every
 * {@link #INTERVAL_MS} while the bar is dragged, and always once more when it is let go, so a
 * speaker is not flooded with volume commands.
 */
public class DelayedVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    /** The shortest time between two volumes sent while dragging. */
    public static final long INTERVAL_MS = 200;

    private final DelayedVolumeCallback callback;
    private long lastSent = 0;

    public DelayedVolumeSeekListener(DelayedVolumeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser || callback == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastSent >= INTERVAL_MS) {
            lastSent = now;
            callback.onVolumeChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (callback != null) {
            callback.onStart();
            callback.onDragStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (callback == null) {
            return;
        }
        lastSent = System.currentTimeMillis();
        callback.onVolumeChanged(seekBar.getProgress());
        callback.onTrackingStopped();
        callback.onVolumeReleased();
    }
}
