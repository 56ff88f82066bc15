/*
 * Shows the programmes of a QingTing album in the shared radio row. setTracks replaces the list
 * through replaceItems, and the base getView calls bind for each row it draws; bind sets the texts
 * and attaches both tap handlers. The handlers read the listener fields only when tapped, so a
 * listener set after a row was bound still receives that row's taps.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qingting.Track;

import java.util.List;

/**
 * The programmes of a QingTing album: a tap on a row tells the {@link OnItemClickListener}, the
 * row's "more" button the {@link OnTrackActionListener}; both get the row and the list.
 */
public class QingTingTrackAdapter extends QingTingRowAdapter<Track> {
    public interface OnItemClickListener {
        void onItemClick(int position, List<Track> tracks);
    }

    public interface OnTrackActionListener {
        void onTrackAction(int position, List<Track> tracks);
    }

    private String coverUrl = "";
    /**
     * Fallback subtitle for programmes whose own album is null or empty.
     */
    private String albumTitle = "";
    private OnItemClickListener itemClickListener;
    private OnTrackActionListener trackActionListener;

    public QingTingTrackAdapter(Context context) {
        super(context);
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnTrackActionListener(OnTrackActionListener listener) {
        this.trackActionListener = listener;
    }

    public List<Track> getTracks() {
        return items;
    }

    public void setTracks(List<Track> tracks) {
        replaceItems(tracks);
    }

    @Override
    protected void bind(View row, Track track, final int position) {
        // The subtitle falls back to albumTitle. For example, a track whose album is null, with
        // albumTitle set to "Morning Show", gets "Morning Show" as its subtitle.
        setTexts(row, track.title, track.album == null || track.album.length() == 0 ? albumTitle : track.album);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is fixed when the row is bound, but items is read from the
                    // field at tap time, so the listener gets whichever list is current then.
                    itemClickListener.onItemClick(position, items);
                }
            }
        });
        row.findViewById(R.id.qingting_row_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trackActionListener != null) {
                    trackActionListener.onTrackAction(position, items);
                }
            }
        });
    }
}
