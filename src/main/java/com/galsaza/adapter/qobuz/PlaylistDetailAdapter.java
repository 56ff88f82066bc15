package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Tracks of a playlist; a tap on a row plays, a tap on its more button opens the options.
 * The rows are those of {@link QobuzTracksAdapter}.
 */
public class PlaylistDetailAdapter extends QobuzTracksAdapter {

    public PlaylistDetailAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        setOnItemClickListener(listener == null ? null : listener::onPlayClick);
    }

    /**
     * Told which track was tapped.
     */
    public interface OnPlayClickListener {
        void onPlayClick(int position);
    }

    /**
     * Told which track's more button was tapped.
     */
    public interface OnMoreClickListener extends QobuzTracksAdapter.OnMoreClickListener {
    }
}
