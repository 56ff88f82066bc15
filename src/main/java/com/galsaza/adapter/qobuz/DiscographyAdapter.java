package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of an artist's albums. The page handles clicks on the grid.
 */
public class DiscographyAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private int displayCount = 0;

    public DiscographyAdapter(Context context) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    /** Shows at most displayCount entries; 0 shows all. */
    public void setDisplayMode(int displayCount) {
        this.displayCount = displayCount;
    }

    @Override
    public int getCount() {
        return displayCount > 0 ? Math.min(displayCount, super.getCount()) : super.getCount();
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        QobuzItemViews.bindAlbum(cell, (QobuzAlbumBase) item);
    }
}
