package com.zentalia.lpmsrecyclerview.listener;

/**
 * Told by {@link com.zentalia.lpmsrecyclerview.LPRecyclerView} when the list has been scrolled to
 * its last item and loading more is enabled.
 */
public interface LoadMoreListener {
    void onLoadMore();
}
