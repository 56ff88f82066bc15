package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;

import java.util.List;

/**
 * The playlists of a TIDAL mood, with cover, name and track count; a tap is reported with the
 * position. The rows are the cells of {@link AlbumGridAdapter} in the row layout.
 */
public class TracksAdapter extends AlbumGridAdapter {

    /** Told the position of the tapped row. */
    public interface ItemClickListener extends OnGridItemClickListener {
    }

    public TracksAdapter(Context context) {
        super(context, R.layout.item_tidal_row, null);
    }

    public void setItems(List<TiDalTracksBaseItem> list) {
        setData(list);
    }

    public List<TiDalTracksBaseItem> getItems() {
        return getData();
    }
}
