package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of new album releases: cover, title and artist. The page handles clicks on the grid.
 */
public class QobuzNewReleaseAdapter extends QobuzItemsAdapter<QobuzBaseItem> {

    public QobuzNewReleaseAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        QobuzItemViews.bindAlbum(cell, (QobuzAlbumBase) item);
    }
}
