package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * The track lists of the Deezer pages: picture, title, artist and a "more" button for the track's menu.
 */
public class ItemListAdapter2 extends DeezerEntryAdapter {

    public ItemListAdapter2(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_list_item;
    }
}
