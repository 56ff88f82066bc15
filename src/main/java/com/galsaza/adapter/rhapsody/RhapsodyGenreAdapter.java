package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.model.rhapsody.RhapsodyCategory;

import java.util.List;

/**
 * All of Napster's genres as a grid of names, each with the number of sub-genres it holds.
 */
public class RhapsodyGenreAdapter extends RhapsodyItemAdapter<RhapsodyCategory> {

    public RhapsodyGenreAdapter(Fragment fragment, List<RhapsodyCategory> genres) {
        viewType = TYPE_COMPACT;
        replaceItems(genres);
    }

    @Override
    protected String titleOf(RhapsodyCategory genre) {
        return genre.name;
    }

    @Override
    protected String subtitleOf(RhapsodyCategory genre) {
        return genre.children.isEmpty() ? "" : String.valueOf(genre.children.size());
    }

    @Override
    protected String imageOf(RhapsodyCategory genre) {
        return null;
    }
}
