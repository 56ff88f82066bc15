package com.galsaza.adapter.deezer;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * The Deezer mixes (radio programmes): picture and title, with a "more" button for the mix's menu.
 */
public class DeezerMixAdapter extends DeezerEntryAdapter {

    public DeezerMixAdapter(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_list_item;
    }
}
