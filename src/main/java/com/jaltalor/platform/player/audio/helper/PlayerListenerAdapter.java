/*
 * Collapses the player's detailed listener events into two callbacks. Start reports playing as
 * true; stop, completion, pause and stream error report false; a track change reports a playlist
 * change. Buffering, progress and list completion are ignored.
 */
package com.jaltalor.platform.player.audio.helper;

import com.jaltalor.platform.player.audio.core.PlayerListener;
import com.jaltalor.platform.player.audio.entity.Playable;

public class PlayerListenerAdapter implements PlayerListener {

    /**
     * Dereferenced on every forwarded event, so it must not be null.
     */
    private PlayerEventCallback callback;

    public PlayerListenerAdapter(PlayerEventCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onListCompletion() {
    }

    @Override
    public void onTrackBuffering(int i) {
    }

    @Override
    public void onTrackProgress(int progress, int duration) {
    }

    @Override
    public boolean onTrackStart() {
        callback.onPlayingChanged(true);
        // Both boolean events return false here.
        return false;
    }

    @Override
    public void onTrackChanged(Playable playable, boolean preparing) {
        callback.onPlaylistChanged();
    }

    @Override
    public void onTrackStop() {
        callback.onPlayingChanged(false);
    }

    @Override
    public boolean onTrackCompletion() {
        callback.onPlayingChanged(false);
        return false;
    }

    @Override
    public void onTrackPause() {
        callback.onPlayingChanged(false);
    }

    @Override
    public void onTrackStreamError(int arg1, int arg2) {
        callback.onPlayingChanged(false);
    }

    public interface PlayerEventCallback {
        void onPlayingChanged(boolean isPlaying);
        void onPlaylistChanged();
    }

}
