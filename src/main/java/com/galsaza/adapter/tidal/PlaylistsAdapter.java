package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.List;

/**
 * The TIDAL moods that playlists are grouped by: the entries of the given sections as rows with
 * picture and name, shown as {@link GenresAdapter} shows them; a tap is reported with the
 * position and name.
 */
public class PlaylistsAdapter extends GenresAdapter {

    /** Told the position and name of the tapped row. */
    public interface ItemClickListener extends OnGenreItemClickListener {
    }

    public PlaylistsAdapter(Context context) {
        super(context);
    }

    public void setItems(List<TidalWhatsNewMainItem> data) {
        setData(data);
    }

    public List<TidalWhatsNewMainItem> getItems() {
        return getData();
    }
}
