/*
 * Reads MusicPlayer.getCurrent on each broadcast and does nothing when no player has been built
 * yet. A noisy-audio broadcast pauses the player only when it is playing. A media-button broadcast
 * acts only on its key-down event, and keys other than the four handled ones are ignored.
 */
package com.jaltalor.platform.player.audio.core.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.jaltalor.platform.player.audio.core.MusicPlayer;

/**
 * Acts on the current phone player: headphones unplugged (becoming noisy) pause it; the media
 * buttons play, pause or toggle it.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MusicPlayer player = MusicPlayer.getCurrent();
        if (player == null || intent == null) {
            return;
        }
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            if (player.isPlaying()) {
                player.pause();
            }
            return;
        }
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // Acting only on ACTION_DOWN keeps the matching key-up from repeating the action, so one
        // press gives one action.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                player.play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                player.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // The headset hook toggles the same way as play/pause. A playing player is paused;
            // otherwise play is called, which after stop prepares again.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                break;
            default:
                break;
        }
    }
}
