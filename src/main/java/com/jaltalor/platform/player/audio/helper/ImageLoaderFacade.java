/*
 * Static entry point for image loading that builds its backend by reflection from backendClass on
 * first use and forwards each request to it.
 */
package com.jaltalor.platform.player.audio.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ImageLoaderFacade {

    private static Class<? extends ImageLoaderBackend> backendClass = ImageLoaderAdapter.class;
    private static ImageLoaderBackend backend;

    public static void load(Context context, String imageUrl, ImageLoadCallback callback) {
        // If creation fails, the backend stays null, the request is dropped with no callback, and
        // creation is tried again on the next call.
        if (backend == null) backend = ClassUtil.createInstance(backendClass);
        if (backend != null) backend.load2(context, imageUrl, callback);
    }

    public interface ImageLoadCallback {
        void onLoaded(Drawable drawable);
    }

    public interface ImageLoaderBackend {
        void load2(Context context, String imageUrl, ImageLoadCallback callback);
    }

}
