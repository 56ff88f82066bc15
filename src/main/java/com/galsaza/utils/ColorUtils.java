package com.galsaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.zalsabex.SkinStrings;

/**
 * Colours as HTML colour text ("#RRGGBB"), the skin's HTML tips for empty lists and hints, and the
 * image getter that puts the skin's drawables (named in their img tags) into such HTML.
 */
public class ColorUtils {

    /** The colour as "#RRGGBB"; the alpha is dropped. */
    public static String toHexString(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static String toHex(int color) {
        return toHexString(color);
    }

    public static String toHexColor(int color) {
        return toHexString(color);
    }

    public static String toHtmlColor(int color) {
        return toHexString(color);
    }

    public static String toColorString(int color) {
        return toHexString(color);
    }

    // ------------------------------------------------------------------ the skin's HTML tips

    /** The skin's HTML under that key, "" when the skin has none. */
    private static String skinHtml(String key) {
        Context context = com.galsaza.app.WAApplication.instance;
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    public static String getEmptyAlarmHtml() {
        return skinHtml("html_alarm_empty_tip");
    }

    public static String getEmptyTipHtml() {
        return skinHtml("html_music_folder_empty_tip");
    }

    public static String getSecondTipHtml() {
        return skinHtml("html_favorite_empty_tip2");
    }

    public static String getThirdTipHtml() {
        return skinHtml("html_favorite_empty_tip3");
    }

    public static String getEditModeTip() {
        return skinHtml("html_folder_edit_mode_tip");
    }

    public static String getPlaylistModeTip() {
        return skinHtml("html_folder_playlist_mode_tip");
    }

    /** The icon that leads the password-rule hint. */
    public static String getHintHtml() {
        return skinHtml("html_password_hint_icon");
    }

    public static String getHtmlSource() {
        return getHintHtml();
    }

    public static String getHtmlText() {
        return getHintHtml();
    }

    // ------------------------------------------------------------------ images in HTML

    /**
     * An image getter that loads the skin drawable an img tag names, at its own size, tinted with
     * color unless color is 0.
     */
    public static Html.ImageGetter createImageGetter(Context context, final int color) {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = SkinStrings.getDrawable(source);
                if (drawable == null) {
                    return null;
                }
                if (color != 0) {
                    drawable = SkinStrings.tintDrawable(drawable, color);
                }
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                return drawable;
            }
        };
    }

    public static Html.ImageGetter getImageGetter(Context context, int color) {
        return createImageGetter(context, color);
    }

    /** An image getter for the skin drawables at their own colours. */
    public static Html.ImageGetter getImageGetter(Context context) {
        return createImageGetter(context, 0);
    }

    /** As {@link #getImageGetter(Context)}; tinted with the skin's accent colour when tinted is true. */
    public static Html.ImageGetter getImageGetter(Context context, boolean tinted) {
        return createImageGetter(context, tinted ? config.ThemeColors.colorAccent : 0);
    }
}
