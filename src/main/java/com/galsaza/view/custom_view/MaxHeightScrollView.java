/*
 * Caps its height at MAX_HEIGHT_RATIO of the display height by measuring with an AT_MOST spec of
 * that size, so it wraps short content and scrolls longer content.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to MAX_HEIGHT_RATIO of the screen height, then
 * scrolls.
 */
public class MaxHeightScrollView extends ScrollView {

    static final float MAX_HEIGHT_RATIO = 0.6f;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a 2000 px tall display gives a 1200 px cap. The parent's own height spec is
        // replaced by this one rather than combined with it.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * MAX_HEIGHT_RATIO);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
    }
}
