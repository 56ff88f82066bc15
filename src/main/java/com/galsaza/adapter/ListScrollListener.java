package com.galsaza.adapter;

import android.widget.AbsListView;

/**
 * Scroll listener of the lists with cover images: while the list moves, onScrollBusy is told, so
 * the adapter can hold back image loading; when it stops, loadItemImage is told each visible
 * position so its image can be loaded.
 */
public abstract class ListScrollListener implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            onScrollBusy(view, scrollState);
            return;
        }
        int first = view.getFirstVisiblePosition();
        int last = view.getLastVisiblePosition();
        for (int position = first; position <= last; position++)
            loadItemImage(view, position);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollBusy(AbsListView view, int scrollState) {
    }

    public void loadItemImage(AbsListView view, int position) {
    }
}
