package com.galsaza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads bitmaps from resources; an id of 0 or a resource that is not a bitmap gives null.
 */
public class BitmapLoader {

    public static Bitmap decodeResource(Resources resources, int resId) {
        if (resId == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeResource(resources, resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
