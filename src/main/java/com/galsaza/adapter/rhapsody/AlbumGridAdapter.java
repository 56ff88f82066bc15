package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyAlbum;

import java.util.List;

/**
 * Napster albums as a grid of covers with the album and artist names. Selectable grids mark
 * nothing themselves but let the grid show its selection; with the header enabled the names are
 * shown under each cover whatever the title settings say.
 */
public class AlbumGridAdapter extends RhapsodyItemAdapter<RhapsodyAlbum> {

    private boolean selectable = true;
    private boolean headerEnabled = false;

    public AlbumGridAdapter(Fragment fragment) {
        viewType = TYPE_GRID;
    }

    public void setData(List<RhapsodyAlbum> albums) {
        replaceItems(albums);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setHeaderEnabled(boolean headerEnabled) {
        this.headerEnabled = headerEnabled;
        if (headerEnabled) {
            showTitle = true;
            showSubtitle = true;
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return selectable;
    }

    @Override
    protected String titleOf(RhapsodyAlbum album) {
        return album.name;
    }

    @Override
    protected String subtitleOf(RhapsodyAlbum album) {
        return album.artist == null ? "" : album.artist.name;
    }

    @Override
    protected String imageOf(RhapsodyAlbum album) {
        return RhapsodyUrls.imageUrl("albums", album.id);
    }
}
