package com.galsaza.adapter.deezer;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;

/**
 * The Deezer playlists: picture and title, as a list; compact rows leave out the picture.
 */
public class PlaylistAdapter extends DeezerEntryAdapter {

    public PlaylistAdapter(Fragment fragment) {
        super(fragment);
    }

    private boolean compact = false;

    /** Compact rows show no picture. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.deezer_list_item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.findViewById(R.id.iv_icon).setVisibility(compact ? View.GONE : View.VISIBLE);
        return view;
    }
}
