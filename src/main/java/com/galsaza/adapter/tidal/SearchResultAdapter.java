package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a TIDAL search of one type (0 artists, 1 tracks, 2 albums, 3 playlists). Each
 * row shows its picture in the icon view of that type (tagged with the position, so the page can
 * find it), the title and the artist. Taps and long taps are reported with the position and the
 * results; in alarm mode long taps are not.
 */
public class SearchResultAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private static final int[] ICON_IDS = {R.id.vicon1, R.id.vicon2, R.id.vicon3, R.id.vicon4};
    private int searchType;
    private boolean alarmMode;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    /** Told the position of the tapped result, with the results. */
    public interface ItemClickListener {
        void onItemClick(int position, List<TiDalTracksBaseItem> dataList);
    }

    /** Told the position of the long-tapped result, with the results. */
    public interface ItemLongClickListener {
        void onItemLongClick(int position, List<TiDalTracksBaseItem> dataList);
    }

    public SearchResultAdapter(Context context) {
        super(context, R.layout.item_tidal_search_row);
    }

    public void setItems(List<TiDalTracksBaseItem> list) {
        items = list == null ? new ArrayList<TiDalTracksBaseItem>() : list;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getItems() {
        return items;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, searchType == 0 ? "" : item.artist);
        for (int i = 0; i < ICON_IDS.length; i++) {
            ImageView icon = holder.row.findViewById(ICON_IDS[i]);
            if (icon == null) {
                continue;
            }
            if (i == searchType) {
                icon.setVisibility(View.VISIBLE);
                icon.setTag(position);
                loadCover(icon, item.albumArtURI);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, items);
                }
            }
        });
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (alarmMode || longClickListener == null) {
                    return false;
                }
                longClickListener.onItemLongClick(position, items);
                return true;
            }
        });
    }
}
