package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2.10's ExtractorMediaSource, which the served ExoPlayer (2.14.2) no
 * longer has: its Factory makes the progressive media source that replaced it, which extracts
 * the stream of a plain file or HTTP URL with the default extractors.
 */
public final class ExtractorMediaSource {

    private ExtractorMediaSource() {
    }

    /** Makes media sources for URIs, reading them through the given data source factory. */
    public static final class Factory {
        private final ProgressiveMediaSource.Factory factory;

        public Factory(DataSource.Factory dataSourceFactory) {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public MediaSource createMediaSource(Uri uri) {
            return factory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
