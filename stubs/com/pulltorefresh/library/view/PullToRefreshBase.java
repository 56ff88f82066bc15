package com.pulltorefresh.library.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library's PullToRefreshBase: a vertical layout holding a
 * refreshable view (a list, grid or scroll view made by the subclass) between a loading line at
 * its start and one at its end. Pulling the view past a threshold from the edge it rests at, as
 * the {@link Mode} allows, shows that line and calls the refresh listener; the line stays until
 * {@link #onRefreshComplete()}. Children given in a layout go into the refreshable view.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which edges may be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Told of a pull from either edge. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Told of a pull down from the start and of a pull up from the end, apart. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Sets the look of the loading lines it was made for. */
    public static class LoadingLayoutProxy {
        private final TextView[] views;

        LoadingLayoutProxy(TextView... views) {
            this.views = views;
        }

        public void setLoadingTextColor(ColorStateList color) {
            for (TextView v : views) {
                v.setTextColor(color);
            }
        }

        public void setLoadingTextSize(float sizeSp) {
            for (TextView v : views) {
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            }
        }
    }

    private static final int NONE = 0;
    private static final int FROM_START = 1;
    private static final int FROM_END = 2;

    private final T refreshableView;
    private final TextView startLine;
    private final TextView endLine;
    private final int touchSlop;
    private final float threshold;

    private Mode mode = Mode.PULL_FROM_START;
    private boolean canPullUp = true;
    private boolean justScrolling;
    private boolean refreshing;
    private OnRefreshListener<T> listener;
    private OnRefreshListener2<T> listener2;
    private int pull = NONE;
    private float downY;
    private boolean downAtStart;
    private boolean downAtEnd;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * context.getResources().getDisplayMetrics().density;
        startLine = makeLine(context);
        endLine = makeLine(context);
        refreshableView = createRefreshableView(context, attrs);
        super.addView(startLine, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        super.addView(endLine, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView makeLine(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setVisibility(GONE);
        return view;
    }

    /** Makes the view that is pulled. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the refreshable view rests at its start, so that it may be pulled down. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view rests at its end, so that it may be pulled up. */
    protected abstract boolean isReadyForPullEnd();

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children from a layout belong in the refreshable view, as in the library.
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    /** Switches the pull from the end off (or on again, as far as the mode allows it). */
    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    /**
     * When set, a gesture that starts while the view is away from an edge stays a scroll even
     * when the view reaches that edge during it; only a gesture that starts at the edge pulls.
     */
    public void setJustScrolling(boolean justScrolling) {
        this.justScrolling = justScrolling;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener2 = listener;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        if (includeStart && includeEnd) {
            return new LoadingLayoutProxy(startLine, endLine);
        } else if (includeStart) {
            return new LoadingLayoutProxy(startLine);
        } else if (includeEnd) {
            return new LoadingLayoutProxy(endLine);
        }
        return new LoadingLayoutProxy();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Ends the refresh: hides the loading lines. */
    public void onRefreshComplete() {
        refreshing = false;
        startLine.setVisibility(GONE);
        endLine.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downAtStart = isReadyForPullStart();
                downAtEnd = isReadyForPullEnd();
                pull = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDragged(ev.getY() - downY);
                return pull != NONE;
            default:
                break;
        }
        return false;
    }

    private void startPullIfDragged(float dy) {
        if (dy > touchSlop && mode.permitsPullFromStart() && isReadyForPullStart()
                && (!justScrolling || downAtStart)) {
            pull = FROM_START;
        } else if (dy < -touchSlop && canPullUp && mode.permitsPullFromEnd() && isReadyForPullEnd()
                && (!justScrolling || downAtEnd)) {
            pull = FROM_END;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the refreshable view did not take the touch (an empty list, say):
                // the gesture is followed here so that it can still become a pull.
                if (mode == Mode.DISABLED || refreshing) {
                    return false;
                }
                downY = ev.getY();
                downAtStart = isReadyForPullStart();
                downAtEnd = isReadyForPullEnd();
                pull = NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pull == NONE) {
                    startPullIfDragged(dy);
                }
                if (pull == FROM_START) {
                    startLine.setVisibility(VISIBLE);
                    startLine.setText(dy >= threshold ? "Release to refresh" : "Pull to refresh");
                } else if (pull == FROM_END) {
                    endLine.setVisibility(VISIBLE);
                    endLine.setText(-dy >= threshold ? "Release to refresh" : "Pull to refresh");
                }
                return pull != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int was = pull;
                pull = NONE;
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (was == FROM_START && released && dy >= threshold) {
                    startRefresh(startLine, true);
                } else if (was == FROM_END && released && -dy >= threshold) {
                    startRefresh(endLine, false);
                } else if (was != NONE) {
                    startLine.setVisibility(GONE);
                    endLine.setVisibility(GONE);
                }
                return was != NONE;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void startRefresh(TextView line, boolean fromStart) {
        refreshing = true;
        line.setVisibility(VISIBLE);
        line.setText("Loading...");
        if (listener != null) {
            listener.onRefresh(this);
        } else if (listener2 != null) {
            if (fromStart) {
                listener2.onPullDownToRefresh(this);
            } else {
                listener2.onPullUpToRefresh(this);
            }
        }
    }
}
