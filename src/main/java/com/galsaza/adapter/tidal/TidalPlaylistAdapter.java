/*
 * Lists the user's playlists as rows of item_tidal_row, each with its name, item.track and cover.
 * setItems swaps in the list and redraws it. getItems hands back that same list object, so a
 * position from the list view indexes straight into it.
 */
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
 * The user's TIDAL playlists to pick one from (to add tracks to), with cover, name and track count.
 */
public class TidalPlaylistAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    public TidalPlaylistAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setItems(List<TiDalTracksBaseItem> list) {
        // Null becomes an empty list, so getCount gives 0 rather than failing.
        items = list == null ? new ArrayList<TiDalTracksBaseItem>() : list;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getItems() {
        return items;
    }

    @Override
    protected void bind(RowHolder holder, int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        // The subtitle is the number as text; for example, a track value of 12 shows as "12".
        setText(holder.subtitle, String.valueOf(item.track));
        loadCover(holder.cover, item.albumArtURI);
        // Every bind hides the "more" button, since these rows offer no per-row menu.
        if (holder.more != null) {
            holder.more.setVisibility(View.GONE);
        }
    }
}
