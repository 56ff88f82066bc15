package com.galsaza.adapter.qobuz;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzTrackBase;
import com.utils.glide.GlideMgtUtil;

/**
 * Fills the row and grid cells of the Qobuz adapters: title, subtitle and cover.
 */
class QobuzItemViews {
    private QobuzItemViews() {
    }

    /** Sets the texts; loads the cover from its URL, or leaves the image as it is for null. */
    static void bind(View cell, String title, String subtitle, String imageUrl) {
        ((TextView) cell.findViewById(R.id.qobuz_item_title)).setText(title);
        TextView subtitleView = (TextView) cell.findViewById(R.id.qobuz_item_subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        if (imageUrl != null) {
            ImageView cover = (ImageView) cell.findViewById(R.id.qobuz_item_cover);
            cover.setImageResource(R.drawable.qobuz_item_cover);
            if (imageUrl.length() > 0) {
                GlideMgtUtil.loadStringRes(cell.getContext(), cover, imageUrl, GlideMgtUtil.defConfig, null);
            }
        }
    }

    /** An album cell: title, artist and cover. */
    static void bindAlbum(View cell, QobuzAlbumBase album) {
        bind(cell, album.title, album.artist_name, album.image_large);
    }

    /** A track row: title, artist and album cover; returns its more button, now shown. */
    static View bindTrack(View cell, QobuzTrackBase track) {
        bind(cell, track.title, track.artistName(), track.album_image);
        View more = cell.findViewById(R.id.qobuz_item_more);
        more.setVisibility(View.VISIBLE);
        return more;
    }

    /** The first of the images, or "" when there is none. */
    static String first(String[] images) {
        return images == null || images.length == 0 || images[0] == null ? "" : images[0];
    }
}
