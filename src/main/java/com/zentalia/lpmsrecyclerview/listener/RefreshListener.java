package com.zentalia.lpmsrecyclerview.listener;

/**
 * Told by {@link com.zentalia.lpmsrecyclerview.LPRecyclerView} when the user pulls the list down
 * to reload it, or when the list is refreshed from code.
 */
public interface RefreshListener {
    void onRefresh();
}
