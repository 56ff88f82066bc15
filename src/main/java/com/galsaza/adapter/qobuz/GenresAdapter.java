/*
 * Shows genres as Qobuz rows with a check mark. bind draws each genre's name and a checked or
 * unchecked image taken from bChecked. A tap reports only the position, which leaves changing the
 * flag and redrawing to the listener.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.playlist.GenresItem;

import java.util.List;

/**
 * The genres with a check mark each; a tap on a genre goes to the listener, which changes its
 * mark.
 */
public class GenresAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private GenreClickListener genreClickListener;

    public GenresAdapter(Context context) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setGenres(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnGenreClickListener(GenreClickListener listener) {
        this.genreClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        // Every item must be a GenresItem; any other QobuzBaseItem throws ClassCastException here.
        GenresItem genre = (GenresItem) item;
        QobuzItemViews.bind(cell, genre.name, "", null);
        ImageView check = (ImageView) cell.findViewById(R.id.qobuz_item_check);
        // The check view belongs to the shared row layout, which PlaylistAdapter hides outside
        // edit mode, so it is made visible on every bind.
        check.setVisibility(View.VISIBLE);
        check.setImageResource(genre.bChecked ? R.drawable.qobuz_item_checked : R.drawable.qobuz_item_unchecked);
        cell.setOnClickListener(v -> {
            if (genreClickListener != null) {
                genreClickListener.onGenreClick(position);
            }
        });
    }

    /**
     * Told which genre was tapped.
     */
    public interface GenreClickListener {
        void onGenreClick(int position);
    }
}
