package com.galsaza.utils;

import android.content.res.ColorStateList;
import android.widget.Button;
import android.widget.SeekBar;

import com.zalsabex.SkinStrings;

import config.ThemeColors;

/**
 * Gives player controls the skin's colours: a seek bar its accent progress and thumb over the
 * track colour, a button its icon colours for normal and pressed.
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
}
