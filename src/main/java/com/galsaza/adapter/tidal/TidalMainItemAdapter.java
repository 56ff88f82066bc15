/*
 * Shows the sections of a feature page as rows of the item_tidal_row layout. setItems swaps in the
 * list and asks the list view to redraw. TidalRowAdapter.getView then calls bind for each visible
 * row to fill in its name and picture and hide its "more" button.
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
 * The sections of a TIDAL feature page (e.g. What's New), each with its picture and name.
 */
public class TidalMainItemAdapter extends TidalRowAdapter<TiDalMainBaseItem> {
    public TidalMainItemAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setItems(List<TiDalMainBaseItem> list) {
        // A null list becomes an empty one, so getCount returns 0 and no row is built.
        items = list == null ? new ArrayList<TiDalMainBaseItem>() : list;
        notifyDataSetChanged();
    }

    @Override
    protected void bind(RowHolder holder, int position, TiDalMainBaseItem item) {
        setText(holder.title, item.name);
        setText(holder.subtitle, "");
        // An empty imgUrl gets the placeholder picture instead of a network load.
        loadCover(holder.cover, item.imgUrl);
        if (holder.more != null) {
            holder.more.setVisibility(View.GONE);
        }
    }
}
