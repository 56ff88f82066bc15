/*
 * The playback engine MusicPlayer works with. MusicPlayer gets one from PlayerSettings' provider,
 * hands it the playable and four listeners, calls prepareAsync, and starts it from the prepared
 * callback. release ends its use, after which MusicPlayer drops the reference. The listener
 * setters carry prepared, buffering, completion and error events back to MusicPlayer.
 */
package com.jaltalor.platform.player.audio.core.local;

import android.media.MediaPlayer;

import com.jaltalor.platform.player.audio.PlayableLoader;
import com.jaltalor.platform.player.audio.entity.Playable;

/**
 * A player engine on the phone, driven like android.media.MediaPlayer: set the playable, prepare,
 * start. Listeners get the MediaPlayer-style callbacks.
 */
public interface LocalPlayer {
    Playable getPlayable();

    void setPlayable(Playable playable);

    /**
     * Takes the PlayableLoader that fills in the playable's URL before playing. MusicPlayer does
     * not set one.
     */
    void setLoader(PlayableLoader loader);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(int position);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void setVolume(float leftVolume, float rightVolume);

    boolean isSeekDeferred();

    void setSeekDeferred(boolean seekDeferred);

    boolean isLooping();

    void setLooping(boolean looping);

    void setMuted(boolean muted);

    void setRetryCount(int retryCount);

    int getPlayerType();

    boolean isInterrupted();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);
}
