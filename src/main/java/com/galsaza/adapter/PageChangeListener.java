package com.galsaza.adapter;

import androidx.viewpager.widget.ViewPager;

/**
 * Page change listener that reacts to nothing by default; pages override only the callbacks they
 * need and may call super for the others.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
}
