/*
 * Fills the shared grid cell with each artist's name and picture; getView in QobuzItemsAdapter
 * calls bind for each shown position, and taps report that position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.search.SearchArtistsItem;

import java.util.List;

/**
 * Grid of artists found by search or kept as favourites; a tap on an artist goes to the listener.
 */
public class SearchArtistsAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private ArtistClickListener itemClickListener;

    public SearchArtistsAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setArtistClickListener(ArtistClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        // Every entry must be a SearchArtistsItem or the cast throws.
        SearchArtistsItem artist = (SearchArtistsItem) item;
        // The empty subtitle is hidden; a null image keeps the cell's current cover, while an
        // empty one resets it to the placeholder.
        QobuzItemViews.bind(cell, artist.name, "", artist.image);
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * Told which artist was tapped.
     */
    public interface ArtistClickListener {
        void onItemClick(int position);
    }
}
