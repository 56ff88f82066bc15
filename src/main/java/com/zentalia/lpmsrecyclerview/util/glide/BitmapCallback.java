package com.zentalia.lpmsrecyclerview.util.glide;

import android.graphics.Bitmap;

/**
 * Told by {@link GlideImageLoader#loadBitmap} when an image has been loaded as a bitmap, or has
 * failed to load.
 */
public interface BitmapCallback {
    void onBitmapLoaded(Bitmap resource);

    void onLoadFailed();
}
