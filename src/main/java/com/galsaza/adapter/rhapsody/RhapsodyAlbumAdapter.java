/*
 * Supplies the search page's album section: name, artist and cover URL per album, through the
 * shared Napster adapter.
 */
package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyAlbum;

import java.util.List;

/**
 * The albums section of the Napster search page.
 */
public class RhapsodyAlbumAdapter extends RhapsodyItemAdapter<RhapsodyAlbum> {

    public RhapsodyAlbumAdapter(Fragment fragment) {
    }

    public List<RhapsodyAlbum> getList() {
        // Returns the adapter's own items reference, not a copy, so edits to it change the
        // adapter's data.
        return items;
    }

    public void setList(List<RhapsodyAlbum> list) {
        replaceItems(list);
    }

    @Override
    protected String titleOf(RhapsodyAlbum album) {
        return album.name;
    }

    @Override
    protected String subtitleOf(RhapsodyAlbum album) {
        // An album without an artist gets an empty subtitle.
        return album.artist == null ? "" : album.artist.name;
    }

    @Override
    protected String imageOf(RhapsodyAlbum album) {
        return RhapsodyUrls.imageUrl("albums", album.id);
    }
}
