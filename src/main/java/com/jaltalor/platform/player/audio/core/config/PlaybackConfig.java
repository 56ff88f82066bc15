package com.jaltalor.platform.player.audio.core.config;

/**
 * Playback settings handed to the engines. resolveUrl turns a playable's URL into the one the
 * engine opens: surrounding blanks are removed, anything else is used as it is.
 */
public class PlaybackConfig {

    public String resolveUrl(String url) {
        return url == null ? null : url.trim();
    }
}
