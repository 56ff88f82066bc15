package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Grid of the albums the press picked; a tap on an album goes to the listener.
 */
public class SelectedByTheMediaAdapter extends AlbumsAdapter {

    public SelectedByTheMediaAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /**
     * Told which album was tapped.
     */
    public interface ItemClickListener extends AlbumClickListener {
    }
}
