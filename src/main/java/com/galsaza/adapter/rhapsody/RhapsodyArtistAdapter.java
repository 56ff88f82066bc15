/*
 * Shows artist search results as rows with each artist's name and picture and no subtitle line;
 * callers read and replace the list through getList and setList.
 */
package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyArtist;

import java.util.List;

/**
 * The artists section of the Napster search page.
 */
public class RhapsodyArtistAdapter extends RhapsodyItemAdapter<RhapsodyArtist> {

    public RhapsodyArtistAdapter(Fragment fragment) {
        showSubtitle = false;
    }

    public List<RhapsodyArtist> getList() {
        return items;
    }

    public void setList(List<RhapsodyArtist> list) {
        // replaceItems turns null into an empty list and otherwise keeps the caller's list itself,
        // so getList returns that same object.
        replaceItems(list);
    }

    @Override
    protected String titleOf(RhapsodyArtist artist) {
        return artist.name;
    }

    @Override
    protected String subtitleOf(RhapsodyArtist artist) {
        return "";
    }

    @Override
    protected String imageOf(RhapsodyArtist artist) {
        return RhapsodyUrls.imageUrl("artists", artist.id);
    }
}
