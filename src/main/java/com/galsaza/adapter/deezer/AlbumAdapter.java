package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * The tracks of an album page: title, artist and a "more" button for the track's menu.
 */
public class AlbumAdapter extends DeezerEntryAdapter {

    public AlbumAdapter(Fragment fragment) {
        super(fragment);
    }

    public AlbumAdapter() {
        super(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_list_item;
    }
}
