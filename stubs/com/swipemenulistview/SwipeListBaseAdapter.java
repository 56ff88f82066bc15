package com.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Stand-in for the swipe menu list library's SwipeListBaseAdapter: a BaseAdapter whose rows
 * say whether they may be swiped open to show their menu; every row may, unless a subclass
 * says otherwise.
 */
public abstract class SwipeListBaseAdapter extends BaseAdapter {

    public boolean isSwipeEnabled(int position) {
        return true;
    }
}
