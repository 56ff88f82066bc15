package com.galsaza.adapter.localmusic;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The songs of one album or one artist on the phone: a tap on a row plays the list from it, a tap
 * on "more" opens the song's options.
 */
public class AlbumListAdapter extends LocalMusicRowAdapter {

    /** Told a tap on a row's "more" button. */
    public interface OnAlbumClickListener {
        void onAlbumClick(int position, List<AlbumInfo> items);
    }

    /** Told a tap on a row, to play the list from it. */
    public interface OnAlbumPlayListener {
        void onAlbumPlay(int position, List<AlbumInfo> items);
    }

    private OnAlbumClickListener clickListener;
    private OnAlbumPlayListener playListener;

    public AlbumListAdapter(Context context) {
        super(context);
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnAlbumPlayListener(OnAlbumPlayListener listener) {
        this.playListener = listener;
    }

    public void setData(List<AlbumInfo> items) {
        this.data = items;
    }

    public List<AlbumInfo> getItems() {
        return data;
    }

    /** Sets the tab the rows are shown for (0 songs, 1 artists, 2 albums, 3 folders). */
    public void setPosition(int position) {
        this.tab = position;
    }

    /**
     * Shows folder rows by their folder name at level (in the path below the storage root).
     */
    public void setFolderMode(boolean folderMode, int level) {
        this.folderMode = folderMode;
        this.folderLevel = level;
    }

    public void setLoading(boolean loading) {
        this.busy = loading;
    }

    public int getPlaceholderRes() {
        return defaultImage();
    }

    @Override
    protected void onRowClick(int position) {
        if (playListener != null) {
            playListener.onAlbumPlay(position, data);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (clickListener != null) {
            clickListener.onAlbumClick(position, data);
        }
    }
}
