/*
 * Holds three playback flags (cache, auto-play and debug) that are fixed at construction. Because
 * the constructor is private, instances come only from the nested Builder, and callers read the
 * cache and debug flags through getters.
 */
package com.zentalia.audioconfig;

public class AudioConfig {

    private boolean cacheEnabled = false;
    private boolean autoPlay = true;
    private boolean debugMode = false;
    public static boolean defaultCacheEnabled;
    public static boolean defaultDebugMode;

    private AudioConfig(boolean cacheEnabled, boolean autoPlay, boolean debugMode) {
        this.cacheEnabled = cacheEnabled;
        this.autoPlay = autoPlay;
        this.debugMode = debugMode;
    }

    public boolean getCacheEnabled()
    {
        return this.cacheEnabled;
    }

    public boolean getDebugMode()
    {
        return this.debugMode;
    }

    public static class Builder {
        private boolean cacheEnabled = false;
        private boolean autoPlay = true;
        private boolean debugMode = false;

        /**
         * Passes the Builder's current three field values to the private constructor, so each call
         * yields a separate instance.
         */
        public AudioConfig build() {
            return new AudioConfig(cacheEnabled, autoPlay, debugMode);
        }
    }
}
