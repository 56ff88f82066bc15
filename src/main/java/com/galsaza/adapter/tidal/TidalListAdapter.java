package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.List;

/**
 * One kind of a TIDAL feature's items (playlists, artists, albums or tracks), with cover,
 * title and artist. A tap is reported with the position; the "more" button of a track hands the
 * position and the tracks on for the track menu. The rows are those of {@link TrackListAdapter},
 * all of them, with the "more" button on tracks only.
 */
public class TidalListAdapter extends TrackListAdapter {
    private int tab;

    /** Told the position of the tapped row. */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Told the position whose "more" button was tapped, with the items. */
    public interface OnItemsLoadListener {
        void onItemsLoaded(int position, List<TiDalTracksBaseItem> list);
    }

    public TidalListAdapter(Context context) {
        super(context, -1);
    }

    /** The items and the page's tab they were loaded for. */
    public void setData(List<TiDalTracksBaseItem> data, int tab) {
        this.tab = tab;
        setTracks(data);
    }

    /** Tracks belong to an album other than themselves; albums and playlists do not. */
    private static boolean isTrack(TiDalTracksBaseItem item) {
        return item.album_id != 0 && item.album_id != item.song_id;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        setOnTrackClickListener(listener == null ? null : listener::onItemClick);
    }

    public void setOnItemsLoadListener(OnItemsLoadListener listener) {
        setOnTrackActionListener(listener == null ? null : listener::onItemsLoaded);
    }

    @Override
    protected boolean showsMore(TiDalTracksBaseItem item) {
        return isTrack(item);
    }
}
