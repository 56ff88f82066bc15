/*
 * Builds a Glide 3 bitmap request from an ImageLoadConfig, using defConfig when the config is
 * null. The config's memory and disk cache, placeholder, error image, size, cross fade and blur
 * options are copied onto the request builder. The request then goes either to a
 * BitmapImageViewTarget, which sets the view before telling the listener, or to a SimpleTarget,
 * which only reports to the listener.
 */
package com.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.views.view.images.BlurUtil;

/**
 * Stand-in for the image helper library's GlideMgtUtil: loads images by URL through Glide 3,
 * with the options of an {@link ImageLoadConfig}, into an ImageView or as a bitmap handed to a
 * {@link BitmapLoadingListener}.
 */
public class GlideMgtUtil {

    /** The options that callers start their own from. */
    public static ImageLoadConfig defConfig = ImageLoadConfig.defaults();

    /** Loads the image at url into the view; the listener, when given, is told how it went. */
    public static void loadStringRes(Context context, ImageView view, String url, ImageLoadConfig config,
                                     final BitmapLoadingListener listener) {
        build(context, url, config).into(new BitmapImageViewTarget(view) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                super.onResourceReady(resource, animation);
                if (listener != null) {
                    listener.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /** Loads the image at url as a bitmap and hands it to the listener. */
    public static void loadBitmap(Context context, String url, ImageLoadConfig config,
                                  final BitmapLoadingListener listener) {
        build(context, url, config).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                if (listener != null) {
                    listener.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /** Pauses the loads of this context, as while a list flings. */
    public static void cancelAllTasks(Context context) {
        Glide.with(context).pauseRequests();
    }

    public static void resumeAllTasks(Context context) {
        Glide.with(context).resumeRequests();
    }

    private static BitmapRequestBuilder<String, Bitmap> build(Context context, String url, ImageLoadConfig config) {
        if (config == null) {
            config = defConfig;
        }
        BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(url).asBitmap()
                .skipMemoryCache(config.isSkipMemoryCache())
                .diskCacheStrategy(toStrategy(config.getDiskCacheStrategy()));
        if (config.getPlaceHolderResId() != null) {
            request.placeholder(config.getPlaceHolderResId());
        }
        if (config.getErrorResId() != null) {
            request.error(config.getErrorResId());
        }
        if (config.getSize() != null) {
            request.override(config.getSize().getWidth(), config.getSize().getHeight());
        }
        if (!config.isCrossFade()) {
            request.dontAnimate();
        }
        if (config.isBlur()) {
            request.transform(new BlurTransformation(context, config.getRadius()));
        }
        return request;
    }

    private static DiskCacheStrategy toStrategy(ImageLoadConfig.DiskCache cache) {
        switch (cache) {
            case NONE:
                return DiskCacheStrategy.NONE;
            case SOURCE:
                return DiskCacheStrategy.SOURCE;
            case RESULT:
                return DiskCacheStrategy.RESULT;
            case ALL:
            default:
                return DiskCacheStrategy.ALL;
        }
    }

    /** Blurs the loaded bitmap with the given radius. */
    private static class BlurTransformation extends BitmapTransformation {
        private final int radius;

        BlurTransformation(Context context, int radius) {
            super(context);
            this.radius = radius;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return BlurUtil.blur(toTransform, radius, false);
        }

        @Override
        public String getId() {
            return "blur-" + radius;
        }
    }
}
