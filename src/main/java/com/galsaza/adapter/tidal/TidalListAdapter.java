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
 * One kind of a TIDAL feature's items (playlists, albums or tracks), with cover,
 * title and artist. A tap is reported with the position; the "more" button of a track hands the
 * position and the tracks on for the track menu.
 */
public class TidalListAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private int tab;
    private OnItemClickListener clickListener;
    private OnItemsLoadListener loadListener;

    /** Told the position of the tapped row. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Told the position whose "more" button was tapped, with the items. */
    public interface OnItemsLoadListener {
        void onItemsLoaded(int position, List<TiDalTracksBaseItem> list);
    }

    public TidalListAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    /** The items and the page's tab they were loaded for. */
    public void setData(List<TiDalTracksBaseItem> data, int tab) {
        items = data == null ? new ArrayList<TiDalTracksBaseItem>() : data;
        this.tab = tab;
        notifyDataSetChanged();
    }

    /** Tracks belong to an album other than themselves; albums and playlists do not. */
    private static boolean isTrack(TiDalTracksBaseItem item) {
        return item.album_id != 0 && item.album_id != item.song_id;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemsLoadListener(OnItemsLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, item.artist);
        loadCover(holder.cover, item.albumArtURI);
        if (holder.more != null) {
            holder.more.setVisibility(isTrack(item) ? View.VISIBLE : View.GONE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadListener != null) {
                        loadListener.onItemsLoaded(position, items);
                    }
                }
            });
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
    }
}
