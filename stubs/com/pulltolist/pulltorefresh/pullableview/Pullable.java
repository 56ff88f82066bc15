package com.pulltolist.pulltorefresh.pullableview;

/**
 * Stand-in for the pull-to-refresh list library's Pullable: a content view that tells
 * {@link com.pulltolist.pulltorefresh.PullToRefreshLayout} whether it may be pulled down (it is
 * at its top) or up (it is at its end).
 */
public interface Pullable {

    boolean canPullDown();

    boolean canPullUp();
}
