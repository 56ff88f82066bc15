package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.TiDalTracksBaseItem;

/**
 * A grid of an artist's albums (or other items of the type) in My Music, with cover, title and
 * artist; a tap is reported with the position. The cells are those of {@link AlbumGridAdapter},
 * except that artists show their artist line too.
 */
public class TiDalGridTracksAdapter extends AlbumGridAdapter {

    /** Told the position of the tapped cell. */
    public interface OnItemClickListener extends OnGridItemClickListener {
    }

    public TiDalGridTracksAdapter(Context context, String type, int columns) {
        super(context, type, columns);
    }

    @Override
    protected String subtitleOf(TiDalTracksBaseItem item) {
        return "artists".equalsIgnoreCase(type) ? item.artist : super.subtitleOf(item);
    }
}
