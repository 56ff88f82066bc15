package com.galsaza.view.pagesmsccontent.coverloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts a page's header or cover image in place: a drawable resource (the default art, shown
 * before and instead of a loaded cover) or a loaded bitmap.
 */
public class BackgroundImageLoader {

    /**
     * Shows the resource: as the image of an ImageView, as the background of any other view.
     */
    public static void loadResource(View view, Context context, int resId) {
        if (view == null || context == null)
            return;
        if (view instanceof ImageView)
            ((ImageView) view).setImageResource(resId);
        else
            view.setBackgroundResource(resId);
    }

    /**
     * Shows a loaded bitmap; a null bitmap leaves the view as it is.
     */
    public static void setBitmap(ImageView view, Bitmap bitmap) {
        if (view == null || bitmap == null)
            return;
        view.setImageBitmap(bitmap);
    }

    /**
     * Shows a loaded bitmap with this scale type.
     */
    public static void setBitmap(ImageView view, Bitmap bitmap, ImageView.ScaleType scaleType) {
        if (view == null || bitmap == null)
            return;
        view.setScaleType(scaleType);
        view.setImageBitmap(bitmap);
    }
}
