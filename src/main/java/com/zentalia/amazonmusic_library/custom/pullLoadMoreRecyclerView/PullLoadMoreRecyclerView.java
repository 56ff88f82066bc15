/*
 * Wraps a RecyclerView in a SwipeRefreshLayout built in code and shares one loading flag between
 * two gestures: a pull-down calls onRefresh, and a scroll that reaches the bottom calls
 * onLoadMore. Either gesture sets the flag so that the other stays quiet. The caller must call
 * setPullLoadMoreCompleted when its load ends, or no later gesture fires.
 */
package com.zentalia.amazonmusic_library.custom.pullLoadMoreRecyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A list that refreshes when pulled down and asks for more when scrolled to its end. Each can be
 * turned off; while a load runs no other starts, until {@link #setPullLoadMoreCompleted()}.
 */
public class PullLoadMoreRecyclerView extends LinearLayout {

    /** Told to load the list anew or its next page. */
    public interface OnPullLoadMoreListener {
        void onRefresh();

        void onLoadMore();
    }

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final RecyclerView recyclerView;
    private OnPullLoadMoreListener listener;
    private boolean pushRefreshEnable = true;
    private boolean loading;

    public PullLoadMoreRecyclerView(Context context) {
        this(context, null);
    }

    public PullLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        swipeRefreshLayout = new SwipeRefreshLayout(context);
        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(swipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A pull that cannot start a load has already turned the spinner on, so it is stopped
        // here; without this the spinner would keep turning with no load behind it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (listener != null && !loading) {
                loading = true;
                listener.onRefresh();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Only downward scrolls count, where dy is greater than 0; scrolling up or a
                // layout pass that reports dy as 0 never asks for more.
                if (dy <= 0 || !pushRefreshEnable || loading || listener == null) {
                    return;
                }
                // canScrollVertically(1) turns false once the list can move no further down, so
                // the first scroll step at the end starts one load, and the flag stops the
                // following steps from starting more.
                if (!view.canScrollVertically(1)) {
                    loading = true;
                    listener.onLoadMore();
                }
            }
        });
    }

    /** Lays the rows out as a vertical list. */
    public void setLinearLayout() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Turns off only the pull; loading more at the bottom is separate and follows
     * setPushRefreshEnable.
     */
    public void setPullRefreshEnable(boolean enable) {
        swipeRefreshLayout.setEnabled(enable);
    }

    public void setPushRefreshEnable(boolean enable) {
        pushRefreshEnable = enable;
    }

    /** Whether a load runs now. */
    public void setIsLoadMore(boolean isLoadMore) {
        // Passing true blocks both gestures without showing a spinner; passing false lets them
        // fire again but leaves the spinner as it is.
        loading = isLoadMore;
    }

    /** The running load ended. */
    public void setPullLoadMoreCompleted() {
        // Call this after a load succeeds and after it fails alike, or the flag stays set and the
        // list ignores every later pull and scroll.
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    public void setOnPullLoadMoreListener(OnPullLoadMoreListener listener) {
        this.listener = listener;
    }
}
