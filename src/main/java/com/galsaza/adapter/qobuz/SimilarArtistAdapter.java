package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.artist.SimilarArtistItem;

/**
 * Grid of artists like the one shown: the grid of {@link QobuzAlbumsAdapter} with an artist's
 * name and picture in each cell. The page handles clicks on the grid.
 */
public class SimilarArtistAdapter extends QobuzAlbumsAdapter {

    public SimilarArtistAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /** Shows at most displayCount entries; 0 shows all. */
    public void setDisplayMode(int displayCount) {
        setDisplayCount(displayCount);
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        SimilarArtistItem artist = (SimilarArtistItem) item;
        QobuzItemViews.bind(cell, artist.name, "", artist.image);
    }
}
