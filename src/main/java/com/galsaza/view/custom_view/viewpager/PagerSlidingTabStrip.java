/*
 * Builds one equal-width text tab per page of a ViewPager's adapter inside a horizontal
 * LinearLayout and keeps the tab colours in step with the pager. setViewPager registers a page
 * listener that highlights the selected tab and relays every page event to the listener from
 * setOnPageChangeListener, then builds the tabs. notifyDataSetChanged reads the pager, so it needs
 * setViewPager first and must run again after the pages or titles change.
 */
package com.galsaza.view.custom_view.viewpager;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs over a ViewPager, one per page with the page's title. Tapping a tab shows its page;
 * the current page's tab is highlighted. Page changes are passed on to the listener set here.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private ViewPager pager;
    /**
     * Read at each page event, so it may be set before or after setViewPager.
     */
    private ViewPager.OnPageChangeListener delegateListener;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport lets the tab row stretch to the strip's full width when the tabs fit.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // The selected tab is recoloured before the relayed listener is told.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (delegateListener != null)
                    delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                highlight(position);
                if (delegateListener != null)
                    delegateListener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegateListener != null)
                    delegateListener.onPageScrollStateChanged(state);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // Cleared first, so a rebuild replaces the tabs instead of adding to them. A null adapter
        // leaves the strip empty.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A final copy per iteration, so each tab's click handler opens its own page.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the row.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Sets the starting colours, since no page-selected event fires for the current page.
        highlight(pager.getCurrentItem());
    }

    private void highlight(int position) {
        // Every child is a TextView added by notifyDataSetChanged. A position out of range leaves
        // all tabs grey.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? Color.WHITE : Color.GRAY);
        }
    }
}
