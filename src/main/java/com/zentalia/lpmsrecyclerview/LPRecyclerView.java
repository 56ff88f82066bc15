package com.zentalia.lpmsrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmsrecyclerview.listener.LoadMoreListener;
import com.zentalia.lpmsrecyclerview.listener.RefreshListener;

/**
 * A RecyclerView that reloads when pulled down at its top and asks for more when scrolled to its
 * end. The owner reports the end of a load with {@link #refreshComplete(int)}.
 */
public class LPRecyclerView extends RecyclerView {
    /** How far (in pixels) the list must be pulled down at its top to start a refresh. */
    private static final float PULL_DISTANCE = 150f;

    private RefreshListener refreshListener;
    private LoadMoreListener loadMoreListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadMoreEnabled = true;
    private boolean refreshing = false;
    private boolean loadingMore = false;
    private boolean noMore = false;
    private int refreshProgressStyle;
    private int loadingMoreProgressStyle;
    private int arrowImageResId;
    private String loadingHint;
    private String noMoreHint;
    private String noNetworkHint;
    private float touchStartY = -1;

    public LPRecyclerView(Context context) {
        this(context, null);
    }

    public LPRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LPRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE && !canScrollVertically(1)) {
                    startLoadMore();
                }
            }
        });
    }

    public void setOnRefreshListener(RefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setOnLoadMoreListener(LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        this.pullRefreshEnabled = enabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
        if (!enabled) {
            loadingMore = false;
        }
    }

    /** With no more items, scrolling to the end asks for nothing until the next refresh. */
    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadingMore = false;
    }

    public void setRefreshProgressStyle(int style) {
        this.refreshProgressStyle = style;
    }

    public void setLoadingMoreProgressStyle(int style) {
        this.loadingMoreProgressStyle = style;
    }

    public void setArrowImageView(int resId) {
        this.arrowImageResId = resId;
    }

    /** The footer's texts while loading, when there is no more, and when the network failed. */
    public void setFooterViewHint(String loading, String noMore, String noNetwork) {
        this.loadingHint = loading;
        this.noMoreHint = noMore;
        this.noNetworkHint = noNetwork;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** Starts a refresh from code, as if the list had been pulled down. */
    public void refresh() {
        if (!pullRefreshEnabled || refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        noMore = false;
        refreshListener.onRefresh();
    }

    /** Ends a refresh or a load of more items; count is the number of items now shown. */
    public void refreshComplete(int count) {
        refreshing = false;
        loadingMore = false;
    }

    private void startLoadMore() {
        if (!loadMoreEnabled || loadingMore || refreshing || noMore || loadMoreListener == null) {
            return;
        }
        loadingMore = true;
        loadMoreListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = canScrollVertically(-1) ? -1 : e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (touchStartY >= 0 && e.getY() - touchStartY > PULL_DISTANCE && !canScrollVertically(-1)) {
                    refresh();
                }
                touchStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchStartY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }
}
