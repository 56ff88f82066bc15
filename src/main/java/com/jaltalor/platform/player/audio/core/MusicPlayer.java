/*
 * Plays one playable at a time on a LocalPlayer engine from PlayerSettings' provider and passes
 * each engine event on to the registered PlayerListeners. setPlayable releases the old engine,
 * wires up a new one and starts asynchronous preparation. The prepared callback then calls play,
 * which takes audio focus and starts the engine. The prepared and stopped flags are shared state:
 * stop clears prepared and sets stopped, so a later play prepares again instead of starting. Each
 * new instance replaces the static current one that the media-button receiver and PlaybackUtils
 * read.
 */
package com.jaltalor.platform.player.audio.core;

import android.content.Context;
import android.media.MediaPlayer;

import com.jaltalor.platform.player.audio.core.config.PlaybackConfig;
import com.jaltalor.platform.player.audio.core.local.LocalPlayer;
import com.jaltalor.platform.player.audio.entity.Playable;
import com.jaltalor.platform.player.audio.helper.AudioFocusHelper;
import com.jaltalor.platform.player.audio.helper.PlayerSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's player: plays one playable at a time on the engine PlayerSettings' provider creates
 * for it, holds audio focus while playing, and tells its PlayerListeners what happens. The player
 * created last is the current one that PlaybackUtils and the media buttons act on.
 */
public class MusicPlayer {

    /**
     * Set by every constructor call, so it holds the instance built last, and null until one is
     * built.
     */
    private static MusicPlayer current;

    /**
     * The application context, so holding it here does not keep an Activity alive.
     */
    private final Context context;
    /**
     * One config, shared by every engine this player creates.
     */
    private final PlaybackConfig config = new PlaybackConfig();
    private final AudioFocusHelper audioFocusHelper;
    /**
     * addPlayerListener keeps out duplicates. Every notification loop iterates over a copy, so a
     * listener may add or remove listeners inside its own callback.
     */
    private final List<PlayerListener> listeners = new ArrayList<>();
    private LocalPlayer engine;
    /**
     * True only from the engine's prepared callback until the next stop or track change. play does
     * nothing while it is false.
     */
    private boolean prepared;
    /**
     * Set by stop so that the next play calls prepareAsync again. Cleared by play and by
     * releaseEngine.
     */
    private boolean stopped;

    public MusicPlayer(Context context) {
        this.context = context.getApplicationContext();
        this.audioFocusHelper = new AudioFocusHelper(this.context, this);
        current = this;
    }

    public static MusicPlayer getCurrent() {
        return current;
    }

    public void addPlayerListener(PlayerListener listener) {
        // A listener added twice is kept once, so it hears each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops what plays and starts preparing the playable; it starts once prepared. With no engine
     * for it, listeners get a stream error.
     */
    public void setPlayable(Playable playable) {
        // Drops the old engine and resets both flags before a new engine exists, so a failed
        // creation below leaves engine null.
        releaseEngine();
        PlayerSettings.PlayerProvider provider = PlayerSettings.getLocalPlayerProvider();
        // A missing provider is treated the same as a provider that returns null.
        LocalPlayer newEngine = provider == null ? null : provider.createPlayer(context, playable, config);
        // Listeners hear of the new track either way. preparing is true only when an engine was
        // created.
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onTrackChanged(playable, newEngine != null);
        }
        if (newEngine == null) {
            // Both what and extra are -1 here, because there is no engine to report codes.
            for (PlayerListener listener : new ArrayList<>(listeners)) {
                listener.onTrackStreamError(-1, -1);
            }
            return;
        }
        engine = newEngine;
        engine.setPlayable(playable);
        // prepared must be set before play is called, since play returns at once while prepared is
        // false. This callback also serves the second preparation after stop, because play clears
        // stopped before calling prepareAsync.
        engine.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                play();
            }
        });
        engine.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                for (PlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onTrackBuffering(percent);
                }
            }
        });
        engine.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Focus is given up when a track ends on its own, just as stop does.
                audioFocusHelper.release();
                for (PlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onTrackCompletion();
                }
            }
        });
        engine.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for (PlayerListener listener : new ArrayList<>(listeners)) {
                    listener.onTrackStreamError(what, extra);
                }
                // In MediaPlayer's contract, returning true marks the error as handled, so no
                // completion callback follows it.
                return true;
            }
        });
        // Preparation is asynchronous; playback begins from the prepared callback above, not here.
        engine.prepareAsync();
    }

    /**
     * Starts or resumes; after stop it prepares again and starts once prepared. Otherwise does
     * nothing before the playable is prepared.
     */
    public void play() {
        // This check must come before the prepared check, because stop clears prepared. Example:
        // stop sets stopped; play clears it and prepares; the prepared callback sets prepared and
        // calls play again, which now starts.
        if (engine != null && stopped) {
            stopped = false;
            engine.prepareAsync();
            return;
        }
        if (engine == null || !prepared) {
            return;
        }
        // Focus is requested on every start, resumes after pause included.
        audioFocusHelper.requestFocus();
        engine.start();
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onTrackStart();
        }
    }

    public void pause() {
        if (engine == null) {
            return;
        }
        // prepared is not checked here. Audio focus stays held while paused, unlike after stop.
        engine.pause();
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onTrackPause();
        }
    }

    public void stop() {
        if (engine == null) {
            return;
        }
        engine.stop();
        // Together these make the next play go through prepareAsync rather than start.
        prepared = false;
        stopped = true;
        audioFocusHelper.release();
        for (PlayerListener listener : new ArrayList<>(listeners)) {
            listener.onTrackStop();
        }
    }

    public boolean isPlaying() {
        return engine != null && engine.isPlaying();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (engine != null) {
            engine.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * In milliseconds; 0 with nothing to play.
     */
    public int getDuration() {
        return engine == null ? 0 : engine.getDuration();
    }

    /**
     * Called only from setPlayable. It resets both flags even when there is no engine, so no flag
     * from the previous track carries over.
     */
    private void releaseEngine() {
        prepared = false;
        stopped = false;
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }
}
