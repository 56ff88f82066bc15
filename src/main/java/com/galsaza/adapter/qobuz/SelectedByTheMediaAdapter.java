package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of the albums the press picked; a tap on an album goes to the listener.
 */
public class SelectedByTheMediaAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private ItemClickListener itemClickListener;

    public SelectedByTheMediaAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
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
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
