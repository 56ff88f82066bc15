/*
 * Decides whether the current track is stalled on loading and reports only changes of that verdict
 * through onBufferingChanged. Each PlayerListener event updates the shared playing flag, buffer
 * percent, duration or position, then calls update, which recomputes the verdict from those
 * fields. A track change resets the progress fields to zero, so buffering is reported at once
 * while playing until progress with a known duration arrives. Subclasses implement only
 * onBufferingChanged.
 */
package com.jaltalor.platform.player.audio.core;

import com.jaltalor.platform.player.audio.core.local.PlaybackUtils;
import com.jaltalor.platform.player.audio.entity.Playable;

public abstract class BufferingDetector implements PlayerListener {

    private boolean buffering = false;
    /**
     * Starts from the engine's current playing state, so a detector created mid-track begins in
     * step with it.
     */
    private boolean playing = PlaybackUtils.isPlaying();
    /**
     * Until a track change, buffering or progress report arrives, this stays false and update
     * never reports buffering.
     */
    private boolean changed = false;
    private int bufferPercent;
    private int durationSeconds;
    private int position;

    @Override
    public boolean onTrackStart() {
        playing = true;
        update();
        return true;
    }

    @Override
    public void onTrackChanged(Playable playable, boolean initialized) {
        playing = true;
        bufferPercent = 0;
        durationSeconds = 0;
        position = 0;
        changed = true;
        update();
    }

    @Override
    public void onTrackStop() {
        playing = false;
        update();
    }

    @Override
    public boolean onTrackCompletion() {
        playing = false;
        update();
        return true;
    }

    @Override
    public void onListCompletion() {

    }

    @Override
    public void onTrackPause() {
        playing = false;
        update();
    }

    @Override
    public void onTrackStreamError(int what, int extra) {
        playing = false;
        update();
    }

    @Override
    public void onTrackProgress(int percent, int position) {
        bufferPercent = percent;
        this.position = position;
        // The engine duration is in milliseconds, so dividing by 1000 gives whole seconds: 185400
        // becomes 185.
        durationSeconds = PlaybackUtils.getDuration() / 1000;
        changed = true;
        update();
    }

    @Override
    public void onTrackBuffering(int percent) {
        bufferPercent = percent;
        changed = true;
        update();
    }

    /**
     * Recomputes the verdict from the shared fields and calls onBufferingChanged only when it
     * differs from the last one, so repeated events with the same result stay silent.
     */
    private void update() {
        boolean buffering = false;
        // A percent of -2 never counts as buffering.
        if(playing && changed && bufferPercent != -2) {
            if(bufferPercent > 0 && durationSeconds > 0) {
                // At 98 percent or more the track counts as loaded and never as buffering.
                if(bufferPercent < 98) {
                    // Example: 50 percent of 200 seconds gives 100 seconds loaded, so position 95
                    // or more counts as buffering, because 95 + 5 >= 100.
                    int secondsLoaded = (int) (0.01f * bufferPercent * durationSeconds);
                    buffering = this.position + 5 >= secondsLoaded;
                }
            } else {
                // An unknown percent or duration, as right after a track change, counts as
                // buffering.
                buffering = true;
            }
        }
        if(this.buffering != buffering) {
            this.buffering = buffering;
            onBufferingChanged(buffering);
        }
    }

    /**
     * 是否正在缓冲
     *
     * @param isBuffering 是否在缓冲
     */
    public abstract void onBufferingChanged(boolean isBuffering);
}
