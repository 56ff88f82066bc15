package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of TIDAL playlists, albums or artists (the type), each with its cover, title and artist
 * (or track count for playlists); a tap is reported with the position. The column count is the
 * grid view's own.
 */
public class AlbumGridAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private final String type;
    private boolean refreshing;
    private OnGridItemClickListener listener;

    /** Told the position of the tapped cell. */
    public interface OnGridItemClickListener {
        void onItemClick(int position);
    }

    public AlbumGridAdapter(Context context, String type, int columns) {
        super(context, R.layout.item_tidal_grid);
        this.type = type;
    }

    public void setData(List<TiDalTracksBaseItem> data) {
        items = data == null ? new ArrayList<TiDalTracksBaseItem>() : data;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getData() {
        return items;
    }

    /** While the list refreshes, the cells keep their covers; the end of a refresh redraws them. */
    public void setRefreshing(boolean refreshing) {
        boolean ended = this.refreshing && !refreshing;
        this.refreshing = refreshing;
        if (ended) {
            notifyDataSetChanged();
        }
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        if ("playlists".equalsIgnoreCase(type)) {
            setText(holder.subtitle, item.track + "");
        } else if ("artists".equalsIgnoreCase(type)) {
            setText(holder.subtitle, "");
        } else {
            setText(holder.subtitle, item.artist);
        }
        if (!refreshing) {
            loadCover(holder.cover, item.albumArtURI);
        }
        if (holder.more != null) {
            holder.more.setVisibility(View.GONE);
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }
}
