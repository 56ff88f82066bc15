package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzTrackBase;

import java.util.List;

/**
 * Tracks of a playlist; a tap on a row plays, a tap on its more button opens the options.
 */
public class PlaylistDetailAdapter extends QobuzItemsAdapter<QobuzBaseItem> {
    private OnPlayClickListener playClickListener;
    private OnMoreClickListener moreClickListener;

    public PlaylistDetailAdapter(Context context, Fragment fragment) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzBaseItem> items) {
        replaceItems(items);
    }

    public void setOnPlayClickListener(OnPlayClickListener listener) {
        this.playClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzBaseItem item, final int position) {
        View more = QobuzItemViews.bindTrack(cell, (QobuzTrackBase) item);
        cell.setOnClickListener(v -> {
            if (playClickListener != null) {
                playClickListener.onPlayClick(position);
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
    public interface OnPlayClickListener {
        void onPlayClick(int position);
    }

    /**
     * Told which track's more button was tapped.
     */
    public interface OnMoreClickListener {
        void onMoreClick(int position);
    }
}
