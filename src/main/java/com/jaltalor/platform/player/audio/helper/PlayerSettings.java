/*
 * Keeps playback settings (mode, list position, progress and the id that progress belongs to) in
 * the JaltalorMusicPlayerSetting.conf shared preferences behind a lazily created singleton. It
 * also holds process-wide static switches: an enabled flag and the provider that may supply a
 * LocalPlayer for a given Playable. Setters write with apply, so the same preferences object
 * returns a new value at once while the disk write happens later.
 */
package com.jaltalor.platform.player.audio.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltalor.platform.player.audio.core.config.PlaybackConfig;
import com.jaltalor.platform.player.audio.core.engine.MediaPlayerEngine;
import com.jaltalor.platform.player.audio.core.local.LocalPlayer;
import com.jaltalor.platform.player.audio.entity.Playable;
import com.jaltalor.platform.player.audio.entity.PlaybackMode;

public class PlayerSettings {

    private static PlayerSettings instance;
    private static PlayerProvider localPlayerProvider;

    private static boolean enabled = true;
    private static Class<? extends PlayerProvider> providerClass = DefaultPlayerProvider.class;
    private SharedPreferences p;

    private PlayerSettings(Context context) {
        p = context.getSharedPreferences("JaltalorMusicPlayerSetting.conf", Context.MODE_PRIVATE);
    }

    public static PlayerSettings getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to an Activity
            // passed in by its first caller.
            instance = new PlayerSettings(context.getApplicationContext());
        }
        return instance;
    }

    public void setPlaybackMode(PlaybackMode mode) {
        // The mode is stored by its enum position; reordering PlaybackMode changes what stored
        // values mean, and getPlaybackMode throws for a stored index past the last constant.
        p.edit().putInt("setting_playback_mode", mode.ordinal()).apply();
    }

    public PlaybackMode getPlaybackMode() {
        // With nothing stored, index 0 gives the first PlaybackMode constant.
        return PlaybackMode.values()[p.getInt("setting_playback_mode", 0)];
    }

    public void setPlayListPosition(int position) {
        p.edit().putInt("setting_play_list_position", position).apply();
    }

    public int getPlayListPosition() {
        return p.getInt("setting_play_list_position", 0);
    }

    public void setPlayProgress(int progress) {
        p.edit().putInt("setting_play_progress", progress).apply();
    }

    public int getPlayProgress() {
        return p.getInt("setting_play_progress", 0);
    }

    public void setPlayProgressId(String id) {
        p.edit().putString("setting_play_progress_id", id).apply();
    }

    public String getPlayProgressId() {
        return p.getString("setting_play_progress_id", null);
    }

    public static void setEnabled(boolean enabled) {
        PlayerSettings.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public interface PlayerProvider {
        LocalPlayer createPlayer(Context context, Playable target, PlaybackConfig config);
    }

    public static PlayerProvider getLocalPlayerProvider() {
        // Created by reflection from providerClass; a failed creation returns null to the caller
        // and is tried again on the next call.
        if (localPlayerProvider == null) localPlayerProvider = ClassUtil.createInstance(providerClass);
        return localPlayerProvider;
    }

    public static class DefaultPlayerProvider implements PlayerProvider {
        @Override
        public LocalPlayer createPlayer(Context context, Playable target, PlaybackConfig config) {
            // Null means this provider does not handle the target. Only a URL whose path ends in
            // .m3u8 qualifies, and only while the ExoPlayer Player class is on the classpath.
            // getPath excludes the query, so a path /live/a.m3u8 followed by ?x=1 still matches,
            // while /a.mp3 gets null.
            String path = target.getUrl();
            if (TextUtils.isEmpty(path)) return null;

            Uri uri = Uri.parse(path);
            if (uri.getPath() == null) return null;
            if (!uri.getPath().endsWith(".m3u8")) return null;
            if (!ClassUtil.isClassAvailable("com.google.android.exoplayer2.Player")) return null;

            return new MediaPlayerEngine(context, config);
        }
    }
}
