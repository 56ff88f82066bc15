package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the user's TIDAL music (0 playlists, 1 artists, 2 albums, 3 tracks) as rows with
 * cover, title and artist (or track count for playlists). On the tracks tab each row has a
 * "more" button (not when picking for an alarm), reported with the position and the tracks.
 */
public class TidalMyMusicAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private int tab;
    private boolean alarmMode;
    private OnMoreClickListener moreListener;

    /** Told the position whose "more" button was tapped, with the tab's items. */
    public interface OnMoreClickListener {
        void onMoreClick(int currentIndex, List<TiDalTracksBaseItem> listItems);
    }

    public TidalMyMusicAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setData(int tab, List<TiDalTracksBaseItem> list) {
        this.tab = tab;
        items = list == null ? new ArrayList<TiDalTracksBaseItem>() : list;
        notifyDataSetChanged();
    }

    /** When picking music for an alarm, the rows have no "more" button. */
    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getItems() {
        return items;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreListener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, item.title);
        setText(holder.subtitle, tab == 0 ? String.valueOf(item.track) : tab == 1 ? "" : item.artist);
        loadCover(holder.cover, item.albumArtURI);
        if (holder.more != null) {
            holder.more.setVisibility(tab == 3 && !alarmMode ? View.VISIBLE : View.GONE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreListener != null) {
                        moreListener.onMoreClick(position, items);
                    }
                }
            });
        }
    }
}
