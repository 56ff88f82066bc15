/*
 * Wraps an ExoPlayer instance behind a MediaPlayer-style API of listeners, prepare, start, pause
 * and seek. The caller sets a URL with setDataSource, calls prepareAsync, then start. The inner
 * event listener turns ExoPlayer state changes into prepared, buffering and completion callbacks
 * by comparing each new state with the last one it stored, and reports every player error through
 * the error listener. After release the player is null, and the methods that check for it return
 * defaults or do nothing.
 */
package com.jaltalor.platform.player.audio.core.engine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.jaltalor.platform.player.audio.helper.Logger2;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ExoPlayerEngine {

    private Context context;
    private String url;
    private MediaSource mediaSource;
    private SimpleExoPlayer player;

    /**
     * True from prepareAsync until the first READY state, so that READY is reported as prepared
     * and not as the end of buffering.
     */
    private boolean preparing;
    /**
     * Set when BUFFERING is seen outside preparation, so the next READY is reported as buffering
     * finished.
     */
    private boolean buffering;
    private boolean playWhenReady;
    /**
     * Last state seen by the event listener; it is compared with each new event to drop repeats.
     */
    private int playbackState;
    /**
     * Applied before every prepare when non-null, and cleared by release.
     */
    private PlaybackParameters playbackParameters;

    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnErrorListener errorListener;

    private DataSource.Factory dataSourceFactory;

    public ExoPlayerEngine(Context context) {
        // The application context outlives any activity passed in, and the player and data sources
        // are built on it.
        this.context = context.getApplicationContext();
        playbackState = Player.STATE_IDLE;
        initPlayer();
    }

    private void initPlayer() {
        // 1. Create a default TrackSelector
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        // 2. Create the player
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        // 3. Set Audio
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build();
        // Passing false leaves audio focus handling to the caller rather than the player.
        player.setAudioAttributes(audioAttributes, false);
        player.addListener(eventListener);
    }

    private Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger2.debug("ExoTAG", "onPlayerStateChanged()", playWhenReady, playbackState, preparing);
            // The last state is stored only after the switch. A change in playWhenReady alone
            // passes this filter; completion is reported only on entering ENDED.
            if (ExoPlayerEngine.this.playWhenReady == playWhenReady && ExoPlayerEngine.this.playbackState == playbackState) {
                return; // 相同状态被忽略回调
            }
            // Example: after prepareAsync the early BUFFERING is skipped because preparing is
            // true, and the first READY fires onPrepared. A later stall sends BUFFERING, which
            // reports the buffered percentage and sets buffering, and the next READY reports again
            // and clears it.
            switch (playbackState) {
                case Player.STATE_READY:
                    if (preparing) {
                        // 准备就绪
                        if (preparedListener != null) {
                            preparedListener.onPrepared(getMediaPlayer());
                        }
                        preparing = false;
                    } else if (buffering) {
                        // 缓冲完成
                        if (bufferingListener != null) {
                            bufferingListener.onBufferingUpdate(getMediaPlayer(), player.getBufferedPercentage());
                        }
                        buffering = false;
                    }
                    break;
                case Player.STATE_BUFFERING:
                    if (!preparing) {    // 准备过程中会回调缓冲，但只需要处理prepared为完成缓冲，其他状态完成才回调完成缓冲
                        // 缓冲开始
                        if (bufferingListener != null) {
                            bufferingListener.onBufferingUpdate(getMediaPlayer(), player.getBufferedPercentage());
                        }
                        buffering = true;
                    }
                    break;
                case Player.STATE_ENDED:
                    // 播放完成
                    if (completionListener != null && ExoPlayerEngine.this.playbackState != Player.STATE_ENDED) {
                        completionListener.onCompletion(getMediaPlayer());
                    }
                    break;
            }
            ExoPlayerEngine.this.playWhenReady = playWhenReady;
            ExoPlayerEngine.this.playbackState = playbackState;
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // 播放错误
            if (errorListener != null) {
                // Every player error maps to the fixed code -202002 with extra -1, and the
                // exception itself is not passed on.
                errorListener.onError(getMediaPlayer(), -202002, -1);
            }
        }
    };

    public void setDataSource(String url) {
        this.url = url;
        // The source is built at once, and prepareAsync later hands it to the player.
        mediaSource = buildMediaSource();
    }

    private MediaSource buildMediaSource() {
        Uri uri = Uri.parse(url);
        // Only a path that infers as HLS, such as one ending in .m3u8, gets an HLS source; every
        // other inferred type is read through the extractor source.
        switch (Util.inferContentType(uri.getPath())) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
            case C.TYPE_OTHER:
            default:
                return new ExtractorMediaSource.Factory(buildDataSourceFactory()).createMediaSource(uri);
        }
    }

    /**
     * Returns the DataSource factory, creating it on first use.
     */
    private DataSource.Factory buildDataSourceFactory() {
        if (dataSourceFactory == null) {
            // Uses user agent "audio/mpeg" and 15000 ms connect and read timeouts. The default
            // factory wrapping it serves file, asset and content URIs locally and sends http(s) to
            // this factory.
            DefaultHttpDataSourceFactory httpSourceFactory = new DefaultHttpDataSourceFactory("audio/mpeg",
                    15000,
                    15000, true);
            // allowCrossProtocolRedirects is true
            dataSourceFactory = new DefaultDataSourceFactory(context, httpSourceFactory);
        }
        // The factory is cached, so later sources share the same settings.
        return dataSourceFactory;
    }

    public void start() {
        if (player == null) {
            return;
        }
        // ExoPlayer stays in ENDED after finishing, so start first seeks to 0 to play the track
        // again from the beginning.
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            seekTo(0);
        }
        player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
    }

    public void stop() {
        if (player == null) {
            return;
        }
        player.stop();
    }

    public void prepareAsync() {
        if (mediaSource == null) {
            return;
        }
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }
        // Set before prepare so the READY that follows is seen as preparation finishing.
        preparing = true;
        player.prepare(mediaSource);
    }

    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        // A stall with playWhenReady set still counts as playing, while ENDED and IDLE never do.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
                return player.getPlayWhenReady();
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
            default:
                return false;
        }
    }

    public void seekTo(int time) {
        if (player == null) {
            return;
        }
        player.seekTo(time);
    }

    public void release() {
        if (player != null) {
            // After release the player is nulled, so later calls hit the null checks, and the
            // stored state is reset to match a fresh engine.
            player.release();
            player.removeListener(eventListener);
            player = null;
        }
        url = null;
        preparing = false;
        buffering = false;
        playbackState = Player.STATE_IDLE;
        playWhenReady = false;
        playbackParameters = null;
    }

    public int getCurrentPosition() {
        if (player == null) {
            return 0;
        }
        // Positions are milliseconds held as a long by ExoPlayer and narrowed to int here.
        return (int) player.getCurrentPosition();
    }

    public int getDuration() {
        if (player == null) {
            return 0;
        }
        return (int) player.getDuration();
    }

    public int getAudioSessionId() {
        if (player == null) {
            return 0;
        }
        return player.getAudioSessionId();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (player != null) {
            // ExoPlayer has one volume, so the two channels are averaged: 1.0 and 0.0 give 0.5.
            player.setVolume((leftVolume + rightVolume) / 2.0f);
        }
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        preparedListener = onPreparedListener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        bufferingListener = onBufferingUpdateListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        errorListener = onErrorListener;
    }

    // No MediaPlayer backs this engine, so listeners receive null
    protected MediaPlayer getMediaPlayer() {
        return null;
    }
}
