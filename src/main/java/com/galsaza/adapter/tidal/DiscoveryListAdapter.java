package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The short track list of a TIDAL section page: at most maxRows tracks with cover, title and
 * artist. A tap plays (reported with the position); the "more" button, hidden in alarm mode,
 * hands the position and the tracks on for the track menu.
 */
public class DiscoveryListAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private final int maxRows;
    private boolean alarmMode;
    private OnTrackClickListener clickListener;
    private OnTrackLoadListener loadListener;

    /** Told the position of the tapped track. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Told the position whose "more" button was tapped, with the tracks it belongs to. */
    public interface OnTrackLoadListener {
        void onTracksLoaded(int position, List<TiDalTracksBaseItem> tracks);
    }

    public DiscoveryListAdapter(Context context, int maxRows) {
        super(context, R.layout.item_tidal_row);
        this.maxRows = maxRows;
    }

    public void setData(List<TiDalTracksBaseItem> data) {
        items = data == null ? new ArrayList<TiDalTracksBaseItem>() : data;
        notifyDataSetChanged();
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
        notifyDataSetChanged();
    }

    public void setOnTrackClickListener(OnTrackClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnTrackLoadListener(OnTrackLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return maxRows >= 0 ? Math.min(count, maxRows) : count;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, item.artist);
        loadCover(holder.cover, item.albumArtURI);
        if (holder.more != null) {
            holder.more.setVisibility(alarmMode ? View.GONE : View.VISIBLE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadListener != null) {
                        loadListener.onTracksLoaded(position, items);
                    }
                }
            });
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onTrackClick(position);
                }
            }
        });
    }
}
