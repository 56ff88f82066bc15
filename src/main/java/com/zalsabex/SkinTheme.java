package com.zalsabex;

/**
 * The name of the skin in use; drawables of a skin are looked up under it. This build has one
 * skin, "default", whose drawables carry no prefix.
 */
public class SkinTheme {

    public static final String DEFAULT_SKIN = "default";

    public static String getCurrentSkin() {
        return DEFAULT_SKIN;
    }

    public static String getCurrentTheme() {
        return getCurrentSkin();
    }

    public static String getThemeColor() {
        return getCurrentSkin();
    }
}
