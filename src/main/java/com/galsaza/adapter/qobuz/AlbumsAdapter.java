package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of albums found by search or kept as favourites; a tap on an album goes to the listener.
 * The other album grids (charts, purchases, picks) are this grid under their own names.
 */
public class AlbumsAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private AlbumClickListener itemClickListener;

    public AlbumsAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setAlbumClickListener(AlbumClickListener listener) {
        this.itemClickListener = listener;
    }

    /** The same as setAlbumClickListener, under the name the grids built on this one use. */
    public void setOnItemClickListener(AlbumClickListener listener) {
        setAlbumClickListener(listener);
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        QobuzItemViews.bindAlbum(cell, (QobuzAlbumBase) item);
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * Told which album was tapped.
     */
    public interface AlbumClickListener {
        void onItemClick(int position);
    }
}
