package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Tracks kept as favourites or bought; a tap on a row plays, a tap on its more button opens the
 * options. The rows are those of {@link QobuzTracksAdapter}.
 */
public class TrackListAdapter extends QobuzTracksAdapter {

    public TrackListAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    public void setData(List<QobuzBaseItem> items) {
        setItems(items);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        setOnMoreClickListener(listener == null ? null : listener::onItemOptionClick);
    }

    /**
     * Told which track was tapped.
     */
    public interface OnItemClickListener extends QobuzTracksAdapter.OnItemClickListener {
    }

    /**
     * Told which track's more button was tapped.
     */
    public interface OnItemLongClickListener {
        void onItemOptionClick(int position);
    }
}
