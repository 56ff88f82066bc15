/*
 * Maps a layout-type name to a layout resource id that also serves as the list view type, then
 * builds the holder that matches that id. getViewType compares names case-insensitively and sends
 * any name it does not know, including null, to the reveal layout. createViewHolder starts from a
 * TidalRevealViewHolder, so any id outside the three known layouts also gets that holder. Every
 * holder receives the fragment. Only the item holder for the intact layout also receives the
 * listener.
 */
package com.zentalia.lpmstidalui.factory;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.listener.ActionWithLabel;
import com.zentalia.lpmstidalui.viewholder.ArtistGalleryHolder;
import com.zentalia.lpmstidalui.viewholder.BaseHolder;
import com.zentalia.lpmstidalui.viewholder.GalleryTrackHolder;
import com.zentalia.lpmstidalui.viewholder.TidalItemViewHolder;
import com.zentalia.lpmstidalui.viewholder.TidalRevealViewHolder;

public class DefaultViewTypeFactory implements ViewTypeFactory {
    private Fragment fragment;
    /**
     * Package-private. It is handed only to TidalItemViewHolder.
     */
    ActionWithLabel listener;

    public DefaultViewTypeFactory(Fragment fragment, ActionWithLabel listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public int getViewType(String layoutType) {
        // Example: "albums" and "ALBUMS" both return the gallery layout, because equalsIgnoreCase
        // is called on the literal and so also tolerates a null name.
        if ("Playlists".equalsIgnoreCase(layoutType) || "Albums".equalsIgnoreCase(layoutType) || "Similar".equalsIgnoreCase(layoutType)) {
            return R.layout.item_new_tidal_gallery;
        } else if ("Tracks".equalsIgnoreCase(layoutType) || "Search".equalsIgnoreCase(layoutType)) {
            return R.layout.item_new_tidal_intact;
        } else if ("Artists".equalsIgnoreCase(layoutType)) {
            return R.layout.item_new_tidal_artists_gallery;
        } else {
            return R.layout.item_new_tidal_reveal;
        }
    }

    @Override
    public BaseHolder createViewHolder(View itemView, int viewType) {
        // This is the fallback for the reveal layout and for any unrecognised view type. The
        // branches below replace it only for the three known ids.
        BaseHolder holder = new TidalRevealViewHolder(fragment, itemView);
        if (viewType == R.layout.item_new_tidal_gallery) {
            holder = new GalleryTrackHolder(fragment, itemView);
        } else if (viewType == R.layout.item_new_tidal_intact) {
            holder = new TidalItemViewHolder(fragment, itemView, listener);
        } else if (viewType == R.layout.item_new_tidal_artists_gallery) {
            holder = new ArtistGalleryHolder(fragment, itemView);
        }
        return holder;
    }
}
