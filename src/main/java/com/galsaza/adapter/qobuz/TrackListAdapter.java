package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzTrackBase;

import java.util.List;

/**
 * Tracks kept as favourites or bought; a tap on a row plays, a tap on its more button opens the
 * options.
 */
public class TrackListAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener optionClickListener;

    public TrackListAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setData(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.optionClickListener = listener;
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
            if (optionClickListener != null) {
                optionClickListener.onItemOptionClick(position);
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
    public interface OnItemLongClickListener {
        void onItemOptionClick(int position);
    }
}
