package com.galsaza.adapter.qobuz;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Grid of the albums the user bought; a tap on an album goes to the listener.
 */
public class PurchasesAlbumsAdapter extends AlbumsAdapter {

    public PurchasesAlbumsAdapter(Context context, Fragment fragment) {
        super(context, fragment);
    }

    /**
     * Told which album was tapped.
     */
    public interface OnItemClickListener extends AlbumClickListener {
    }
}
