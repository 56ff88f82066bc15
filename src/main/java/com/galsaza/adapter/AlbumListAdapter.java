/*
 * Shows saved stations with the base album rows, the "more" button hidden, and row taps rerouted
 * to the preset listener.
 */
package com.galsaza.adapter;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The user's saved stations: tapping one tells the listener to play it as a preset.
 */
public class AlbumListAdapter extends AlbumInfoAdapter {

    public interface AlbumListItemListener {
        void onPresetClick(int position, List<AlbumInfo> list);
    }

    private AlbumListItemListener itemListener;

    public AlbumListAdapter(Context context) {
        super(context);
        setViewMoreType(ViewMoreType.TYPE_INVISIBLE);
    }

    public void setAlbums(List<AlbumInfo> albums) {
        setData(albums);
    }

    public void setItemListener(AlbumListItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (itemListener != null)
            itemListener.onPresetClick(position, getData());
    }
}
