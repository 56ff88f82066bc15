/*
 * Ties the player to Android audio focus. requestFocus asks for lasting music-stream focus and
 * registers the media-button receiver and a receiver for the audio-becoming-noisy broadcast; the
 * system then reports focus changes to onAudioFocusChange. A permanent loss unregisters both
 * receivers, abandons focus and pauses playback. A transient loss pauses and clears canResume, and
 * a duckable loss drops volume to 0.1. A regain restores full volume, registers the receivers
 * again and, when canResume is false and nothing plays, restarts playback. release removes the
 * receivers and gives up focus in one call.
 */
package com.jaltalor.platform.player.audio.helper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.jaltalor.platform.player.audio.core.MusicPlayer;
import com.jaltalor.platform.player.audio.core.local.MediaButtonIntentReceiver;

public class AudioFocusHelper implements android.media.AudioManager.OnAudioFocusChangeListener {

    private MusicPlayer player;

    private BroadcastReceiver noisyReceiver = new MediaButtonIntentReceiver();
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;
    private Context context;

    private boolean noisyReceiverRegistered = false;
    /**
     * Starts true and becomes false only when a transient loss pauses a playing player, which is
     * what lets the next gain call play().
     */
    private boolean canResume = true;

    public AudioFocusHelper(Context context, MusicPlayer player) {
        this.player = player;
        this.context = context;

        mediaButtonReceiver = new ComponentName(this.context, MediaButtonIntentReceiver.class);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void setCanResume(boolean canResume) {
        this.canResume = canResume;
    }


    public boolean requestFocus() {
        // The receivers are registered whether or not focus is granted; only the return value
        // reports the outcome.
        final int rst = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        registerReceivers();
        return android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED == rst;
    }


    public boolean abandonFocus() {
        return android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @SuppressLint("NewApi")
    public void registerReceivers() {
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        IntentFilter noisyAudioFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(noisyReceiver, noisyAudioFilter);
        // Lets unregisterReceivers skip unregistering the noisy receiver when no registerReceivers
        // call came before it.
        noisyReceiverRegistered = true;
    }

    @SuppressLint("NewApi")
    public void unregisterReceivers() {
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        // Any exception from unregistering is only logged, so release and focus loss still go on
        // to abandonFocus.
        try {
            if (noisyReceiverRegistered) {
                context.unregisterReceiver(noisyReceiver);
                noisyReceiverRegistered = false;
            }
        } catch (Exception e) {
            Logger2.verbose("AudioHelper", "unregisterReceiver mNoisyAudioReceiver", e);
        }
    }

    public void release() {
        unregisterReceivers();
        abandonFocus();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // This cleanup runs before the null-player check, so it happens even when no player was
        // given; the switch below also pauses on the same loss.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            unregisterReceivers();
            abandonFocus();
        }

        if (player == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Logger2.debug("AudioHelper", "AUDIOFOCUS_GAIN");
                // Example: a transient loss while playing pauses and sets canResume false, and the
                // following gain finds the player stopped with canResume false and calls play(). A
                // pause from anywhere else leaves canResume true, so a gain does not restart it.
                if (!player.isPlaying() && !canResume) {
                    player.play();
                }
                setCanResume(true);
                registerReceivers();
                // Undoes the 0.1 volume set by a duckable loss.
                player.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Logger2.debug("AudioHelper", "AUDIOFOCUS_LOSS");
                if (player.isPlaying()) {
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Logger2.debug("AudioHelper", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (player.isPlaying()) {
                    player.setVolume(0.1f, 0.1f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger2.debug("AudioHelper", "AUDIOFOCUS_LOSS_TRANSIENT");
                if (player.isPlaying()) {
                    player.pause();
                    setCanResume(false);
                }
                break;
            default:
                break;

        }

    }
}
