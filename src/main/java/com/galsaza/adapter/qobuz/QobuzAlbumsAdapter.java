package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of albums like the one shown. The page handles clicks on the grid. The new releases, an
 * artist's discography and the similar artists are this grid under their own names.
 */
public class QobuzAlbumsAdapter extends QobuzItemsAdapter<QobuzBaseItem> {

    public QobuzAlbumsAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_grid);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    /** Shows at most displayCount entries; 0 shows all. */
    public void setDisplayCount(int displayCount) {
        limitCount(displayCount);
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        QobuzItemViews.bindAlbum(cell, (QobuzAlbumBase) item);
    }
}
