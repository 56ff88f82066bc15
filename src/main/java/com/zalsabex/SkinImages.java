package com.zalsabex;

import com.galsaza.app.WAApplication;

/**
 * The skin's images by name: their resource ids, and how to name them in HTML img tags (the
 * skin's image getter loads them by that name).
 */
public class SkinImages {

    /** The id of the drawable (or mipmap) named name, 0 when there is none. */
    public static int getImageId(String name) {
        if (name == null) {
            return 0;
        }
        WAApplication app = WAApplication.instance;
        int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "mipmap", app.getPackageName());
    }

    /** The src to put in an img tag for the image named name. */
    public static String getImageSource(String name) {
        return name;
    }
}
