/*
 * Feeds Qobuz playlists into the shared grid cell: setItems stores the list in QobuzItemsAdapter,
 * whose getView inflates or reuses a cell and calls bind for each shown position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;

import java.util.List;

/**
 * Grid of playlists; a tap on a playlist goes to the listener.
 */
public class QobuzPlaylistAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private OnItemClickListener itemClickListener;

    public QobuzPlaylistAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        // The cast throws for any entry that is not a QobuzPlaylistItem, so the list must hold
        // playlists only.
        QobuzPlaylistItem playlist = (QobuzPlaylistItem) item;
        // first yields "" for a playlist with no images, which resets the cover to the placeholder
        // and loads nothing.
        QobuzItemViews.bind(cell, playlist.name, playlist.owner_name, QobuzItemViews.first(playlist.image_large));
        cell.setOnClickListener(v -> {
            // The listener is read at tap time, so setting it after the cells are bound still
            // takes effect.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * Told which playlist was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
