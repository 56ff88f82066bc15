package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.List;

/**
 * The short track list of a TIDAL section page: at most maxRows tracks with cover, title and
 * artist. A tap plays (reported with the position); the "more" button, hidden in alarm mode,
 * hands the position and the tracks on for the track menu. The rows are those of
 * {@link TrackListAdapter} with the "more" button shown.
 */
public class DiscoveryListAdapter extends TrackListAdapter {

    /** Told the position of the tapped track. */
    public interface OnTrackClickListener extends TrackListAdapter.OnTrackClickListener {
    }

    /** Told the position whose "more" button was tapped, with the tracks it belongs to. */
    public interface OnTrackLoadListener {
        void onTracksLoaded(int position, List<TiDalTracksBaseItem> tracks);
    }

    public DiscoveryListAdapter(Context context, int maxRows) {
        super(context, maxRows);
        setShowMoreButton(true);
    }

    public void setData(List<TiDalTracksBaseItem> data) {
        setTracks(data);
    }

    public void setOnTrackLoadListener(OnTrackLoadListener listener) {
        setOnTrackActionListener(listener == null ? null : listener::onTracksLoaded);
    }
}
