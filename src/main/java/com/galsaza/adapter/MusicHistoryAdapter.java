/*
 * Reuses the album rows of AlbumInfoAdapter and redirects its two tap hooks to history listeners.
 */
package com.galsaza.adapter;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The recently played albums: a row tap plays the list from it, a tap on "more" opens the song's
 * options.
 */
public class MusicHistoryAdapter extends AlbumInfoAdapter {

    public interface OnAlbumClickListener {
        void onAlbumClick(int position, List<AlbumInfo> albums);
    }

    public interface OnAlbumPlayListener {
        void onAlbumPlay(int position, List<AlbumInfo> albums);
    }

    private OnAlbumClickListener albumClickListener;
    private OnAlbumPlayListener albumPlayListener;

    public MusicHistoryAdapter(Context context) {
        super(context);
    }

    public void setAlbums(List<AlbumInfo> albums) {
        setData(albums);
    }

    public List<AlbumInfo> getAlbums() {
        return getData();
    }

    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.albumClickListener = listener;
    }

    public void setOnAlbumPlayListener(OnAlbumPlayListener listener) {
        this.albumPlayListener = listener;
    }

    @Override
    protected void onRowClick(int position) {
        if (albumPlayListener != null)
            albumPlayListener.onAlbumPlay(position, getData());
    }

    @Override
    protected void onMoreClick(int position) {
        if (albumClickListener != null)
            albumClickListener.onAlbumClick(position, getData());
    }
}
