package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * A list of Deezer entries of any kind (search results, users, the track lists of the Deezer
 * pages): picture, title, artist and a "more" button for a track's menu.
 */
public class ItemListAdapter extends DeezerEntryAdapter {

    public ItemListAdapter(Fragment fragment) {
        super(fragment);
    }

    public ItemListAdapter() {
        super(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_list_item;
    }
}
