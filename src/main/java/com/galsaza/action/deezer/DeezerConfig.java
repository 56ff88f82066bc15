package com.galsaza.action.deezer;

import android.content.res.Resources;

/**
 * The settings of the Deezer pages. BASE_URL is where the Deezer service is asked (the system
 * property deezer.base_url points it elsewhere, for example at a server on this machine); the
 * urls that the service hands out in its entries are taken as they come, and relative ones are
 * resolved against BASE_URL. The grid sizes are in pixels.
 */
public class DeezerConfig {
    public static String BASE_URL = System.getProperty("deezer.base_url", "https://api.deezer.com/");

    /** Where a bare picture id is shown from; %s is the picture id. */
    public static String IMAGE_URL = System.getProperty("deezer.image_url",
            "https://e-cdns-images.dzcdn.net/images/cover/%s/250x250-000000-80-0-0.jpg");

    /** The padding left and right of the Deezer grids. */
    public static int gridPadding = dp(10);

    /** The horizontal space between the columns of the Deezer grids. */
    public static int gridSpacing = dp(10);

    /** Raised while the user signs out himself, so the "logged out" notice is not shown then. */
    public static boolean loggingOut = false;

    /** An address the service named: a full URL as it is, anything else under BASE_URL. */
    public static String resolve(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = BASE_URL.endsWith("/") ? BASE_URL : BASE_URL + "/";
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    private static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }
}
