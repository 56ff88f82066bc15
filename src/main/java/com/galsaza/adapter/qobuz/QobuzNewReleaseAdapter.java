package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Grid of new album releases: cover, title and artist, the cells of {@link QobuzAlbumsAdapter}.
 * The page handles clicks on the grid.
 */
public class QobuzNewReleaseAdapter extends QobuzAlbumsAdapter {

    public QobuzNewReleaseAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }
}
