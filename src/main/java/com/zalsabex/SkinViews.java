package com.zalsabex;

import android.graphics.Typeface;
import android.widget.TextView;

import com.zalsabex.font.FontManager;

/**
 * Puts skin text into views: the text and, where given, a typeface style or a font file.
 */
public class SkinViews {

    /**
     * Shows text in the view and, when style is 0 or more (a {@link Typeface} style such as
     * {@link Typeface#NORMAL} or {@link Typeface#BOLD}), gives its typeface that style; a negative
     * style keeps the typeface.
     */
    public static void setText(TextView view, CharSequence text, int style) {
        if (view == null) {
            return;
        }
        view.setText(text);
        if (style >= 0) {
            view.setTypeface(Typeface.create(view.getTypeface(), style));
        }
    }

    /** Shows text in the view in the font of the font file (a path in assets). */
    public static void setText(TextView view, CharSequence text, String fontFile) {
        if (view == null) {
            return;
        }
        view.setText(text);
        FontManager.getInstance().applyFont(view, fontFile);
    }

    public static void setTextWithFont(TextView view, CharSequence text, String fontFile) {
        setText(view, text, fontFile);
    }

    public static void applyText(TextView view, CharSequence text, int style) {
        setText(view, text, style);
    }

    public static void setViewText(TextView view, CharSequence text, int style) {
        setText(view, text, style);
    }

    public static void setStyledText(TextView view, CharSequence text, int style) {
        setText(view, text, style);
    }

    public static void setSkinText(TextView view, CharSequence text, int style) {
        setText(view, text, style);
    }
}
