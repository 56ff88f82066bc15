/*
 * Passes each change of scroll position, with the new and old offsets, to one optional listener
 * after ScrollView has handled it.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener each time it scrolls.
 */
public class ObserveScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldX, int oldY);
    }

    /**
     * Only one listener is held; setting another replaces it, and null turns the callbacks off.
     */
    private ScrollViewListener scrollListener;

    public ObserveScrollView(Context context) {
        super(context);
    }

    public ObserveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObserveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(ScrollViewListener listener) {
        this.scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // The ScrollView handles the scroll first, so the listener sees the view already at the
        // new offset.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollListener != null)
            scrollListener.onScrollChanged(x, y, oldX, oldY);
    }
}
