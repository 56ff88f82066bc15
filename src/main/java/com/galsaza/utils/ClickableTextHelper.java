/*
 * Builds a SpannableString from the configured text with one clickable region that is drawn in the
 * highlight color, with optional size and underline, and calls a callback on tap. The setters must
 * run before applyClickable, which creates the span; getSpannable returns null until then, or when
 * the text was blank.
 */
package com.galsaza.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import config.ThemeColors;

public class ClickableTextHelper {
    private String text = "";
    private String highlightText = "";
    private int highlightColor = ThemeColors.colorAccent;
    private boolean underlined = false;
    private float textSize = 0;
    SpannableString spannable;

    public ClickableTextHelper() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHighlight(String text, int color) {
        this.highlightText = text;
        this.highlightColor = color;
    }

    public void setUnderlined(boolean flag) {
        this.underlined = flag;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }

    public SpannableString getSpannable() {
        return this.spannable;
    }

    /**
     * Does nothing when the text is blank, which leaves any earlier spannable in place; a blank
     * highlight makes the whole text the highlight.
     */
    public void applyClickable(final ClickCallback callback) {
        if (StringUtils.isBlank(this.text)) {
            return;
        }

        if (StringUtils.isBlank(this.highlightText)) {
            this.highlightText = text;
        }

        this.spannable = new SpannableString(text.toString());

        int start = text.indexOf(highlightText);
        int end = 0;

        // A match at index 0 goes to the else branch, which gives the same range. A missing
        // highlight (index -1) makes the whole text clickable. Example: text "Tap here" with
        // highlight "here" gives a span from 4 to 8.
        if (start > 0) {
            end = start + highlightText.length();
        } else {
            start = 0;
            if (text.contains(highlightText)) {
                end = start + highlightText.length();
            } else {
                end = start + text.length();
            }
        }

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(highlightColor);
                // A size of 0 keeps the paint's current text size.
                if (textSize != 0) {
                    ds.setTextSize(textSize);
                }
                ds.setUnderlineText(underlined);
            }
            @Override
            public void onClick(View widget) {
                if (callback != null) {
                    callback.onClick();
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public interface ClickCallback {
        void onClick();
    }
}
