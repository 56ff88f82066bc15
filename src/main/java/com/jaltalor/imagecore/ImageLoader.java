/*
 * Wraps Glide so a caller gets a plain Drawable from a URL. with makes a new loader bound to a
 * context, load stores the URL on it, and into starts the Glide request and forwards the result to
 * the Target. load must come before into, since into reads the stored URL. Each with call makes a
 * new object, so loaders never share a URL.
 */
package com.jaltalor.imagecore;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Loads an image from a URL into a Target, through Glide:
 * ImageLoader.with(context).load(url).into(target).
 */
public class ImageLoader {

    /**
     * Receives the loaded image on the main thread.
     */
    public interface Target {
        void onResourceReady(Drawable image);
    }

    private final Context context;
    /**
     * Set by load and read only by into; it stays null if load is skipped.
     */
    private String url;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(final Target target) {
        Glide.with(context).load(url).into(new SimpleTarget<GlideDrawable>() {
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                // A GlideDrawable is a Drawable, so it passes to the caller unchanged.
                target.onResourceReady(resource);
            }
        });
    }
}
