/*
 * Adds URL loading and deferred seeking on top of ExoPlayerEngine to serve as a LocalPlayer.
 * prepareAsync first obtains the stream URL, either from the optional PlayableLoader, which
 * answers through callbacks, or directly from the Playable. It then maps that URL through the
 * PlaybackConfig and runs the parent prepare on the main thread through a Handler. Loader failures
 * reach the error listener, of which this class keeps its own copy. While seekDeferred is set,
 * seeks are stored and applied on the next start.
 */
package com.jaltalor.platform.player.audio.core.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.jaltalor.platform.player.audio.LoaderCallbacks;
import com.jaltalor.platform.player.audio.PlayableLoader;
import com.jaltalor.platform.player.audio.core.config.PlaybackConfig;
import com.jaltalor.platform.player.audio.core.local.LocalPlayer;
import com.jaltalor.platform.player.audio.entity.Playable;
import com.jaltalor.platform.player.audio.helper.Logger2;

public class MediaPlayerEngine extends ExoPlayerEngine implements LocalPlayer {

    /**
     * Maps the playable's URL to the one passed to setDataSource.
     */
    private final PlaybackConfig urlResolver;
    public Playable playable;
    /**
     * While true, seekTo only records pendingSeekPosition instead of moving the player.
     */
    public boolean seekDeferred = false;
    public boolean looping = false;
    public boolean muted = false;
    public int retryCount = 0;
    /**
     * A value of 0 means nothing is pending, so start applies only positive positions.
     */
    public int pendingSeekPosition = 0;
    private PlayableLoader loader;
    /**
     * Own copy of the error listener set through setOnErrorListener, used for loader failures and
     * as the gate for the posted prepare.
     */
    private MediaPlayer.OnErrorListener errorListener2;
    /**
     * Set when the loader interrupts, and cleared at each prepareAsync and at release.
     */
    private boolean interrupted = false;
    /**
     * Posts go to the main looper, so the parent prepare always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public MediaPlayerEngine(Context context, PlaybackConfig urlResolver) {
        super(context);
        this.urlResolver = urlResolver;
    }

    @Override
    public void prepareAsync() {
        interrupted = false;
        if (loader != null) {
            try {
                loader.load(playable, new LoaderCallbacks.LoaderListener() {
                    @Override
                    public void onSuccess(Playable result) {
                        try {
                            Logger2.verbose("PlayerEngineImpl", "prepareAsync() onContinue()", result.getUrl());
                            // The data source is set as soon as the loader succeeds, and only the
                            // prepare step is posted.
                            setDataSource(urlResolver.resolveUrl(result.getUrl()));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The posted prepare runs only while an error listener is set;
                                    // release clears it and removes pending posts.
                                    if (errorListener2 != null) {
                                        MediaPlayerEngine.super.prepareAsync();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Logger2.warnWithThrowable("PlayerEngineImpl", "prepareAsync() onContinue()", e);
                            if (errorListener2 != null) {
                                // A failure to resolve or set the URL is reported with the same
                                // code -202002 as player errors, with extra -1.
                                errorListener2.onError(getMediaPlayer(), -202002, -1);
                            }
                        }
                    }

                    @Override
                    public void onInterrupt(int errorCode) {
                        interrupted = true;
                        // 回调播放错误
                        Logger2.verbose("PlayerEngineImpl", "prepareAsync() onInterrupt()", errorCode, errorListener2);
                        if (errorListener2 != null) {
                            // The loader's error code is passed on as the extra value.
                            errorListener2.onError(getMediaPlayer(), -202002, errorCode);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
            } catch (RemoteException e) {
                Logger2.warnWithThrowable("PlayerEngineImpl", "prepareAsync()", e);
                if (errorListener2 != null) {
                    errorListener2.onError(getMediaPlayer(), -202002, -1);
                }
            }
        } else {
            // Without a loader, both URL resolution and prepare run in one posted task, and
            // playable must already be set by then.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setDataSource(urlResolver.resolveUrl(playable.getUrl()));
                    MediaPlayerEngine.super.prepareAsync();
                }
            });
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        super.setOnErrorListener(onErrorListener);
        // The parent keeps its listener private, so a second reference is needed here.
        errorListener2 = onErrorListener;
    }

    @Override
    public void release() {
        seekDeferred = false;
        interrupted = false;
        // Pending posted prepares are dropped so none runs after release.
        handler.removeCallbacksAndMessages(null);
        errorListener2 = null;
        super.release();
    }

    @Override
    public void start() {
        super.start();
        // The seek goes through the overridden seekTo, so it reaches the player only once
        // seekDeferred is false, and the pending value is cleared either way.
        if (pendingSeekPosition > 0) {
            seekTo(pendingSeekPosition);
            pendingSeekPosition = 0;
        }
    }

    @Override
    public void seekTo(int position) {
        if (seekDeferred) {
            pendingSeekPosition = position;
        } else {
            super.seekTo(position);
        }
    }

    @Override
    public Playable getPlayable() {
        return playable;
    }

    @Override
    public void setPlayable(Playable playable) {
        this.playable = playable;
    }

    @Override
    public boolean isSeekDeferred() {
        return seekDeferred;
    }

    @Override
    public void setSeekDeferred(boolean seekDeferred) {
        this.seekDeferred = seekDeferred;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void setLoader(PlayableLoader loader) {
        this.loader = loader;
    }

    @Override
    public int getPlayerType() {
        return -2;
    }

    @Override
    public boolean isInterrupted() {
        return interrupted;
    }
}
