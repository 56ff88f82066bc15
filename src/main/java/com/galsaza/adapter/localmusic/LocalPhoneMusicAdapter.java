package com.galsaza.adapter.localmusic;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The phone's songs, artists, albums or folders (the tab index) on the main local music page: a
 * tap on a row is handed on as an item click, a tap on "more" as a more click.
 */
public class LocalPhoneMusicAdapter extends LocalMusicRowAdapter {

    /** Told a tap on a row. */
    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> dataList);
    }

    /** Told a tap on a row's "more" button. */
    public interface OnMoreClickListener {
        void onMoreClick(int position, List<AlbumInfo> dataList);
    }

    /** True while the list scrolls; covers are then left as the default image. */
    public boolean scrolling = false;

    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public LocalPhoneMusicAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    public void setData(List<AlbumInfo> items) {
        this.data = items;
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    /** Sets the tab the rows are shown for (0 songs, 1 artists, 2 albums, 3 folders). */
    public void setTabIndex(int tabIndex) {
        this.tab = tabIndex;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        busy = scrolling;
        return super.getView(position, convertView, parent);
    }

    @Override
    protected void onRowClick(int position) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, data);
        }
    }

    @Override
    protected void onMoreClick(int position) {
        if (moreClickListener != null) {
            moreClickListener.onMoreClick(position, data);
        }
    }
}
