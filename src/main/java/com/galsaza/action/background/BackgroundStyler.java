package com.galsaza.action.background;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Gives a view a plain background in one of the app's colours.
 */
public class BackgroundStyler {

    /**
     * Sets the view's background to the colour resource colorRes, with corners rounded by
     * cornerRadius pixels (0 for square corners).
     */
    public static void applyBackground(View view, int colorRes, int cornerRadius) {
        if (view == null) {
            return;
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(view.getContext(), colorRes));
        background.setCornerRadius(cornerRadius);
        view.setBackground(background);
    }
}
