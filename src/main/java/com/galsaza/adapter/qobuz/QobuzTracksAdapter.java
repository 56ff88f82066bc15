package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzTrackBase;

import java.util.List;

/**
 * Tracks of an album or of a search; a tap on a row plays, a tap on its more button opens the
 * options. The playlist and favourite track lists are these rows under their own names.
 */
public class QobuzTracksAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public QobuzTracksAdapter(Context context) {
        super(context, R.layout.item_qobuz_row);
    }

    public QobuzTracksAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        View more = QobuzItemViews.bindTrack(cell, (QobuzTrackBase) item);
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
        more.setOnClickListener(v -> {
            if (moreClickListener != null) {
                moreClickListener.onMoreClick(position);
            }
        });
    }

    /**
     * Told which track was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Told which track's more button was tapped.
     */
    public interface OnMoreClickListener {
        void onMoreClick(int position);
    }
}
