/*
 * Shows Deezer genres in the shared grid row; the picture and name come from DeezerEntryAdapter.
 */
package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.deezer.DeezerEntry;

/**
 * The Deezer genres: picture and name.
 */
public class DeezerGenreAdapter extends DeezerEntryAdapter {

    public DeezerGenreAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_grid_item;
    }

    @Override
    protected String getSubtitle(DeezerEntry entry) {
        // An empty string here replaces the artist name the base class would show.
        return "";
    }
}
