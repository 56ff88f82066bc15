package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of TIDAL tracks (title, artist, optional cover and number), at most maxRows of them
 * (-1 for all). A tap on a row and a tap on its "more" button are reported to the listeners; in
 * alarm mode and in edit mode the "more" button is hidden. The short section lists and the feature
 * lists are these rows under their own names.
 */
public class TrackListAdapter extends TidalRowAdapter<TiDalTracksBaseItem> {
    private final int maxRows;
    private boolean alarmMode;
    private boolean editMode;
    private boolean refreshing;
    private boolean showArtwork = true;
    private boolean showIndex;
    private boolean showMoreButton;
    private OnTrackClickListener clickListener;
    private OnTrackActionListener actionListener;

    /** Told the position of the tapped track. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** Told the position of the track whose "more" button was tapped, with all the tracks. */
    public interface OnTrackActionListener {
        void onTrackAction(int position, List<TiDalTracksBaseItem> tracks);
    }

    public TrackListAdapter(Context context, int maxRows) {
        super(context, R.layout.item_tidal_row);
        this.maxRows = maxRows;
    }

    public void setTracks(List<TiDalTracksBaseItem> tracks) {
        items = tracks == null ? new ArrayList<TiDalTracksBaseItem>() : tracks;
        notifyDataSetChanged();
    }

    public List<TiDalTracksBaseItem> getTracks() {
        return items;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /** While the list refreshes, the rows keep their covers; the end of a refresh redraws them. */
    public void setRefreshing(boolean refreshing) {
        boolean ended = this.refreshing && !refreshing;
        this.refreshing = refreshing;
        if (ended) {
            notifyDataSetChanged();
        }
    }

    public void setShowArtwork(boolean showArtwork) {
        this.showArtwork = showArtwork;
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public void setShowMoreButton(boolean showMoreButton) {
        this.showMoreButton = showMoreButton;
    }

    public void setOnTrackClickListener(OnTrackClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnTrackActionListener(OnTrackActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return maxRows >= 0 ? Math.min(count, maxRows) : count;
    }

    /** Whether the item's row shows its "more" button. */
    protected boolean showsMore(TiDalTracksBaseItem item) {
        return showMoreButton && !alarmMode && !editMode;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalTracksBaseItem item) {
        setText(holder.title, showIndex ? (position + 1) + ". " + item.title : item.title);
        setText(holder.subtitle, item.artist);
        if (holder.cover != null) {
            holder.cover.setVisibility(showArtwork ? View.VISIBLE : View.GONE);
            if (showArtwork && !refreshing) {
                loadCover(holder.cover, item.albumArtURI);
            }
        }
        if (holder.more != null) {
            holder.more.setVisibility(showsMore(item) ? View.VISIBLE : View.GONE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onTrackAction(position, items);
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
