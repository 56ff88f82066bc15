package com.galsaza.adapter;

import android.widget.BaseAdapter;

import com.galsaza.AudioCast.R;

/**
 * Base of the lists whose rows show a cover image. While the list is flung, loading of the
 * images is paused (setImageLoadPaused) and rows keep their placeholder.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    private boolean imageLoadPaused = false;

    public void setImageLoadPaused(boolean paused) {
        this.imageLoadPaused = paused;
    }

    public boolean isImageLoadPaused() {
        return imageLoadPaused;
    }

    /**
     * Shown while a cover loads and when it fails.
     */
    public int getDefaultImageResId() {
        return R.drawable.global_images;
    }
}
