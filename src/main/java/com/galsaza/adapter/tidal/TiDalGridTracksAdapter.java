package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of an artist's albums (or other items of the type) in My Music, with cover, title and
 * artist; a tap is reported with the position.
 */
public class TiDalGridTracksAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private final String type;
    private OnItemClickListener listener;

    /** Told the position of the tapped cell. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public TiDalGridTracksAdapter(Context context, String type, int columns) {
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

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, "playlists".equalsIgnoreCase(type) ? String.valueOf(item.track) : item.artist);
        loadCover(holder.cover, item.albumArtURI);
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
