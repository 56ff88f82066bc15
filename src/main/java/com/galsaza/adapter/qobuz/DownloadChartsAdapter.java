package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.List;

/**
 * Grid of the download charts; a tap on an album goes to the listener.
 */
public class DownloadChartsAdapter extends AlbumsAdapter {

    public DownloadChartsAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    public void setData(List<QobuzBaseItem> items) {
        setItems(items);
    }

    /**
     * Told which album was tapped.
     */
    public interface OnItemClickListener extends AlbumClickListener {
    }
}
