package com.galsaza.adapter.qobuz;

import android.content.Context;

/**
 * Grid of an artist's albums, the cells of {@link QobuzAlbumsAdapter}. The page handles clicks on
 * the grid.
 */
public class DiscographyAdapter extends QobuzAlbumsAdapter {

    public DiscographyAdapter(Context context) {
        super(context, null);
    }

    /** Shows at most displayCount entries; 0 shows all. */
    public void setDisplayMode(int displayCount) {
        setDisplayCount(displayCount);
    }
}
