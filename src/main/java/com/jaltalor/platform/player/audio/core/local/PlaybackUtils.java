package com.jaltalor.platform.player.audio.core.local;

import com.jaltalor.platform.player.audio.core.MusicPlayer;

/**
 * The state of the current phone player, for code that has no reference to it.
 */
public class PlaybackUtils {

    public static boolean isPlaying() {
        MusicPlayer player = MusicPlayer.getCurrent();
        return player != null && player.isPlaying();
    }

    /**
     * In milliseconds; 0 when nothing plays.
     */
    public static int getDuration() {
        MusicPlayer player = MusicPlayer.getCurrent();
        return player == null ? 0 : player.getDuration();
    }
}
