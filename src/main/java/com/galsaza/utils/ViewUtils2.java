package com.galsaza.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;

import config.AppConfig;

/**
 * Gives every text view inside a layout the app's custom font, when the build uses one.
 */
public class ViewUtils2 {

    /** Applies the custom font (FontConfig's font file) to each text view under the group. */
    public static void applyStyle(ViewGroup group) {
        if (group == null || !AppConfig.customFontEnabled) {
            return;
        }
        String fontFile = FontConfig.getInstance().getFontFile();
        apply(group, fontFile);
    }

    private static void apply(ViewGroup group, String fontFile) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                FontManager.getInstance().applyFont((TextView) child, fontFile);
            } else if (child instanceof ViewGroup) {
                apply((ViewGroup) child, fontFile);
            }
        }
    }

    public static void applySkin(ViewGroup group) {
        applyStyle(group);
    }

    public static void applyTheme(ViewGroup group) {
        applyStyle(group);
    }

    public static void setupViews(ViewGroup group) {
        applyStyle(group);
    }

    public static void styleLayout(ViewGroup group) {
        applyStyle(group);
    }

    public static void styleViews(ViewGroup group) {
        applyStyle(group);
    }
}
