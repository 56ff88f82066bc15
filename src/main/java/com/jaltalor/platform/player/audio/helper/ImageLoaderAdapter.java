/*
 * Backend for ImageLoaderFacade that hands an image URL to the imagecore ImageLoader and passes
 * the ready Drawable to the callback.
 */
package com.jaltalor.platform.player.audio.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaltalor.imagecore.ImageLoader;

public class ImageLoaderAdapter implements ImageLoaderFacade.ImageLoaderBackend {

    private final boolean imageLoaderAvailable;

    public ImageLoaderAdapter() {
        // Checked once per instance; when the class is absent, load2 returns without ever calling
        // the callback.
        imageLoaderAvailable = ClassUtil.isClassAvailable("com.jaltalor.imagecore.ImageLoader");
    }

    @Override
    public void load2(Context context, String imageUrl, ImageLoaderFacade.ImageLoadCallback callback) {
        if (!imageLoaderAvailable) return;

        ImageLoader.with(context).load(imageUrl).into(new ImageLoader.Target() {
            @Override
            public void onResourceReady(Drawable image) {
                callback.onLoaded(image);
            }
        });
    }
}
