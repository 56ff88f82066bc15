package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Grid of the albums Qobuz picked; a tap on an album goes to the listener.
 */
public class QobuzSelectedAdapter extends AlbumsAdapter {

    public QobuzSelectedAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /**
     * Told which album was tapped.
     */
    public interface ItemClickListener extends AlbumClickListener {
    }
}
