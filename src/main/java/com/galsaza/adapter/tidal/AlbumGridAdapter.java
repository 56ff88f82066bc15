package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of TIDAL playlists, albums or artists (the type), each with its cover, title and artist
 * (or track count for playlists); a tap is reported with the position. The column count is the
 * grid view's own. My Music's grid and the mood's playlist rows are these cells under their own
 * names.
 */
public class AlbumGridAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    protected final String type;
    private boolean refreshing;
    private OnGridItemClickListener listener;

    /** Told the position of the tapped cell. */
    public interface OnGridItemClickListener {
        void onItemClick(int position);
    }

    public AlbumGridAdapter(Context context, String type, int columns) {
        this(context, R.layout.item_tidal_grid, type);
    }

    /** Cells of the given layout for items of the type. */
    protected AlbumGridAdapter(Context context, int layoutId, String type) {
        super(context, layoutId);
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

    /** The same as setOnGridItemClickListener, under the name the adapters built on this one use. */
    public void setOnItemClickListener(OnGridItemClickListener listener) {
        setOnGridItemClickListener(listener);
    }

    /** The track count for playlists, nothing for artists, else the artist. */
    protected String subtitleOf(TiDalTracksBaseItem item) {
        if ("playlists".equalsIgnoreCase(type)) {
            return item.track + "";
        } else if ("artists".equalsIgnoreCase(type)) {
            return "";
        }
        return item.artist;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, subtitleOf(item));
        if (!refreshing) {
            loadCover(holder.cover, item.albumArtURI);
        }
        plainRow(holder, v -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });
    }
}
