package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Grid of the streaming charts; a tap on an album goes to the listener.
 */
public class StreamingChartsAdapter extends AlbumsAdapter {

    public StreamingChartsAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /**
     * Told which album was tapped.
     */
    public interface ItemClickListener extends AlbumClickListener {
    }
}
