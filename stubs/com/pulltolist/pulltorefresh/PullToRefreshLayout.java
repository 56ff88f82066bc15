package com.pulltolist.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.pullableview.Pullable;

/**
 * Stand-in for the pull-to-refresh list library's PullToRefreshLayout: a vertical layout around
 * one content view (a {@link Pullable} list or grid). Pulling the content down past a threshold
 * while it is at its top starts a refresh, pulling it up while it is at its end starts a load of
 * more; each calls the {@link OnRefreshListener}, and the state line above or below the content
 * shows until {@link #refreshCompleted()} or {@link #loadmoreCompleted()} is called.
 */
public class PullToRefreshLayout extends LinearLayout {

    /** Told when the user pulled down to refresh, or up to load more. */
    public interface OnRefreshListener {

        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private static final int NONE = 0;
    private static final int PULLING_DOWN = 1;
    private static final int PULLING_UP = 2;

    private final TextView refreshStateView;
    private final TextView loadStateView;
    private final int touchSlop;
    private final float threshold;

    private OnRefreshListener listener;
    private boolean canLoadMore = true;
    private boolean refreshing;
    private boolean loading;
    private int pullState = NONE;
    private float downY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * context.getResources().getDisplayMetrics().density;
        refreshStateView = makeStateView(context);
        loadStateView = makeStateView(context);
    }

    private static TextView makeStateView(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setVisibility(GONE);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(refreshStateView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(loadStateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View content = getContentView();
        if (content != null) {
            // The content takes all the room the state lines leave.
            LayoutParams lp = (LayoutParams) content.getLayoutParams();
            lp.height = 0;
            lp.weight = 1;
            content.setLayoutParams(lp);
        }
    }

    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != refreshStateView && child != loadStateView) {
                return child;
            }
        }
        return null;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Whether pulling up loads more; on by default. */
    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public void setRefreshStateTextViewColor(int color) {
        refreshStateView.setTextColor(color);
    }

    public void setLoadStateTextViewColor(int color) {
        loadStateView.setTextColor(color);
    }

    public void setRefreshingViewBackground(Drawable background) {
        refreshStateView.setBackground(background);
    }

    public void setLoadmoreViewBackground(Drawable background) {
        loadStateView.setBackground(background);
    }

    /** Ends a refresh: hides the line above the content. */
    public void refreshCompleted() {
        refreshing = false;
        refreshStateView.setVisibility(GONE);
    }

    /** Ends a load of more: hides the line below the content. */
    public void loadmoreCompleted() {
        loading = false;
        loadStateView.setVisibility(GONE);
    }

    private boolean canPullDown() {
        View content = getContentView();
        return !refreshing && !loading && content instanceof Pullable && ((Pullable) content).canPullDown();
    }

    private boolean canPullUp() {
        View content = getContentView();
        return canLoadMore && !refreshing && !loading && content instanceof Pullable && ((Pullable) content).canPullUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullState = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDragged(ev.getY() - downY);
                return pullState != NONE;
            default:
                break;
        }
        return false;
    }

    private void startPullIfDragged(float dy) {
        if (dy > touchSlop && canPullDown()) {
            pullState = PULLING_DOWN;
        } else if (dy < -touchSlop && canPullUp()) {
            pullState = PULLING_UP;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the content did not take the touch (an empty list, say): the
                // gesture is followed here so that it can still become a pull.
                downY = ev.getY();
                pullState = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullState == NONE) {
                    startPullIfDragged(dy);
                }
                if (pullState == PULLING_DOWN) {
                    refreshStateView.setVisibility(VISIBLE);
                    refreshStateView.setText(dy >= threshold ? "Release to refresh" : "Pull down to refresh");
                } else if (pullState == PULLING_UP) {
                    loadStateView.setVisibility(VISIBLE);
                    loadStateView.setText(-dy >= threshold ? "Release to load more" : "Pull up to load more");
                }
                return pullState != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int state = pullState;
                pullState = NONE;
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (state == PULLING_DOWN) {
                    if (released && dy >= threshold) {
                        startRefresh();
                    } else {
                        refreshStateView.setVisibility(GONE);
                    }
                } else if (state == PULLING_UP) {
                    if (released && -dy >= threshold) {
                        startLoadMore();
                    } else {
                        loadStateView.setVisibility(GONE);
                    }
                }
                return state != NONE;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startRefresh() {
        refreshing = true;
        refreshStateView.setVisibility(VISIBLE);
        refreshStateView.setText("Refreshing...");
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        loading = true;
        loadStateView.setVisibility(VISIBLE);
        loadStateView.setText("Loading...");
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }
}
