package com.galsaza.adapter.localmusic;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The search results among the phone's songs, artists or albums (the mode is the tab): a tap on a
 * row is handed on as the row's action (play, or open the artist or album), a tap on "more" as
 * an item click that opens the options.
 */
public class AlbumListAdapter2 extends LocalMusicRowAdapter {

    /** Told a tap on a row's "more" button. */
    public interface ItemClickListener {
        void onItemClick(int index, List<AlbumInfo> albumList);
    }

    /** Told a tap on a row. */
    public interface ItemActionListener {
        void onItemAction(int index, List<AlbumInfo> albumList);
    }

    private ItemClickListener itemClickListener;
    private ItemActionListener itemActionListener;

    public AlbumListAdapter2(Context context) {
        super(context);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemActionListener(ItemActionListener listener) {
        this.itemActionListener = listener;
    }

    public void setData(List<AlbumInfo> items) {
        this.data = items;
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    /** Sets the tab the rows are shown for (0 songs, 1 artists, 2 albums). */
    public void setMode(int mode) {
        this.tab = mode;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public int getDefaultArtResId() {
        return defaultImage();
    }

    @Override
    protected void onRowClick(int position) {
        if (itemActionListener != null) {
            itemActionListener.onItemAction(position, data);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, data);
        }
    }
}
