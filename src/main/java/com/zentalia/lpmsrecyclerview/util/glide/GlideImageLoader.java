package com.zentalia.lpmsrecyclerview.util.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;

/**
 * Loads cover images for the playlist screens through Glide, with an {@link ImageLoadConfig}:
 * into an ImageView (from a URL or a resource id) or as a bitmap handed to a callback.
 */
public class GlideImageLoader {

    /** The options that callers start their own from. */
    public static final ImageLoadConfig defaultConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
            .setCrossFade(true)
            .build();

    /** The defaults as a bitmap with no cross fade, used for the round gallery covers. */
    public static final ImageLoadConfig roundConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
            .setCrossFade(false)
            .setAsBitmap(true)
            .build();

    /**
     * Loads the image into the view. The source is a URL string or an Integer resource id; the
     * listener, when given, is told how it went.
     */
    public static void loadImage(Context context, ImageView view, Object source, ImageLoadConfig config,
                                 BitmapLoadingListener listener) {
        if (context == null || view == null) {
            return;
        }
        if (source instanceof Integer) {
            view.setImageResource((Integer) source);
            return;
        }
        String url = source == null ? "" : source.toString();
        GlideMgtUtil.loadStringRes(context, view, url, config, listener);
    }

    /** Loads the image at url as a bitmap and hands it to the callback. */
    public static void loadBitmap(Context context, String url, ImageLoadConfig config, final BitmapCallback callback) {
        if (context == null) {
            return;
        }
        GlideMgtUtil.loadBitmap(context, url, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (callback != null) {
                    callback.onBitmapLoaded(bitmap);
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        });
    }
}
