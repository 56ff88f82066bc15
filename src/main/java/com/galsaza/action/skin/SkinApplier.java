package com.galsaza.action.skin;

import android.view.View;
import android.widget.TextView;

import config.ThemeColors;

/**
 * Gives a view the skin's colours: text views the skin's text colour, other views the skin's
 * content background.
 */
public class SkinApplier {

    public static void applySkin(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(ThemeColors.colorText);
        } else {
            view.setBackgroundColor(ThemeColors.colorContentBg);
        }
    }
}
