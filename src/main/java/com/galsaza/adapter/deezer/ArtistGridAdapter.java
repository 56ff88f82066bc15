package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.model.deezer.DeezerEntry;

/**
 * The artist grids of the Deezer pages: picture and name (no second line).
 */
public class ArtistGridAdapter extends DeezerEntryAdapter {

    public ArtistGridAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_grid_item;
    }

    @Override
    protected String getSubtitle(DeezerEntry entry) {
        return "";
    }
}
