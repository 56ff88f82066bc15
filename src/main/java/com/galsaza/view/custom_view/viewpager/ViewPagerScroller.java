package com.galsaza.view.custom_view.viewpager;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Scroller that makes a ViewPager change pages more slowly (SCROLL_MILLIS) when it is attached.
 */
public class ViewPagerScroller extends Scroller {

    static final int SCROLL_MILLIS = 600;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, SCROLL_MILLIS);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, SCROLL_MILLIS);
    }

    /**
     * Puts this scroller in the pager in place of its own.
     */
    public void attach(ViewPager viewPager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
