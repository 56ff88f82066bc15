package com.utils.glide;

import android.graphics.Bitmap;

/**
 * Stand-in for the image helper library's BitmapLoadingListener: told when
 * {@link GlideMgtUtil} has loaded an image, with its bitmap, or failed to.
 */
public interface BitmapLoadingListener {

    void onSuccess(Bitmap bitmap);

    void onError();
}
