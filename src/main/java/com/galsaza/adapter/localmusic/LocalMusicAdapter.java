package com.galsaza.adapter.localmusic;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The phone's songs, artists, albums or folders (the tab type): a tap on a row is handed on as an
 * item click, a tap on "more" as a menu click.
 */
public class LocalMusicAdapter extends LocalMusicRowAdapter {

    /** Told a tap on a row. */
    public interface OnItemClickListener {
        void onItemClick(int index, List<AlbumInfo> list);
    }

    /** Told a tap on a row's "more" button. */
    public interface OnItemMenuClickListener {
        void onMenuClick(int index, List<AlbumInfo> list);
    }

    private OnItemClickListener itemClickListener;
    private OnItemMenuClickListener menuClickListener;

    public LocalMusicAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    public void setData(List<AlbumInfo> items) {
        this.data = items;
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    /** Sets the tab the rows are shown for (0 songs, 1 artists, 2 albums, 3 folders). */
    public void setTabType(int tabType) {
        this.tab = tabType;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public int getDefaultImageResId() {
        return defaultImage();
    }

    @Override
    protected void onRowClick(int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, data);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (menuClickListener != null) {
            menuClickListener.onMenuClick(position, data);
        }
    }
}
