package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * The album grids of the Deezer pages: cover, title and artist.
 */
public class AlbumGridAdapter extends DeezerEntryAdapter {

    public AlbumGridAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_grid_item;
    }
}
