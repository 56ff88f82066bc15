package com.galsaza.utils;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;

import config.AppConfig;
import config.ThemeColors;

/**
 * Gives player controls the skin's colours: a seek bar its accent progress and thumb over the
 * track colour, a button its icon colours for normal and pressed. Gives every text view inside a
 * layout the app's custom font, when the build uses one.
 */
public class ViewUtils {

    /** Tints the bar's progress and thumb with the accent colour and its track with the track colour. */
    public static void applySkin(SeekBar bar) {
        if (bar == null) {
            return;
        }
        bar.setProgressTintList(ColorStateList.valueOf(ThemeColors.colorAccent));
        bar.setThumbTintList(ColorStateList.valueOf(ThemeColors.colorAccent));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.colorTrack));
    }

    /** Tints the button's background icon: the icon colour, the accent colour when pressed. */
    public static void applySkin(Button button) {
        if (button == null || button.getBackground() == null) {
            return;
        }
        button.setBackground(SkinStrings.tintDrawable(SkinStrings.wrapDrawable(button.getBackground()),
                SkinStrings.createColorStateList(ThemeColors.colorIcon, ThemeColors.colorAccent)));
    }

    public static void applyStyle(SeekBar bar) {
        applySkin(bar);
    }

    public static void applyTint(SeekBar bar) {
        applySkin(bar);
    }

    public static void refreshView(SeekBar bar) {
        applySkin(bar);
    }

    public static void applyTint(Button button) {
        applySkin(button);
    }

    public static void refreshView(Button button) {
        applySkin(button);
    }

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
