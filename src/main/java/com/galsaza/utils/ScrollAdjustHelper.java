/*
 * Keeps a chosen view above the on-screen keyboard by scrolling a container on every global layout
 * pass. screenDensity holds the display's densityDpi, read once when the class loads.
 */
package com.galsaza.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import com.galsaza.app.WAApplication;

public class ScrollAdjustHelper {
    public static final float screenDensity = WAApplication.instance.getResources().getDisplayMetrics().densityDpi;

    public static void keepFocusedViewVisible(final View scrollView, final View lockDownView) {
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                scrollView.getWindowVisibleDisplayFrame(rect);
                int keyboardHeight = scrollView.getRootView().getHeight() - rect.bottom;
                // Above API 28 the container is always reset to the top. Otherwise a gap of more
                // than 100 px between the root height and the visible frame's bottom counts as an
                // open keyboard.
                if (Build.VERSION.SDK_INT > 28){
                    scrollView.scrollTo(0, 0);
                }else if (keyboardHeight > 100) {
                    int[] location = new int[2];
                    lockDownView.getLocationInWindow(location);
                    int offset = 20;
                    // Scrolls so the view's bottom plus 20 px lines up with the visible bottom.
                    // Example: view top 900, height 60, scroll 0 and visible bottom 800 give
                    // 900+0+60+20-800 = 180.
                    int targetScrollY = location[1] + scrollView.getScrollY() + lockDownView.getHeight() + offset - rect.bottom;
                    scrollView.scrollTo(0, targetScrollY);
                } else {
                    scrollView.scrollTo(0, 0);
                }
            }
        });
    }
}
