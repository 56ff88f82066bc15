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
 * The playlists of a TIDAL mood, with cover, name and track count; a tap is reported with the
 * position.
 */
public class TracksAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private ItemClickListener listener;

    /** Told the position of the tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public TracksAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setItems(List<TiDalTracksBaseItem> list) {
        items = list == null ? new ArrayList<TiDalTracksBaseItem>() : list;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getItems() {
        return items;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, item.artist);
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
