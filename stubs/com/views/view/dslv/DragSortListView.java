package com.views.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort list library's DragSortListView: a ListView whose rows can be
 * dragged. A drag is started (usually by a {@link DragSortController}) with
 * {@link #startDrag(int, int, int)}; a float view made by the {@link FloatViewManager} then
 * follows the finger, the {@link DragListener} is told each time it comes over another row, and
 * on release the {@link DropListener} is told where the row was dropped.
 */
public class DragSortListView extends ListView {

    /** Told when the dragged row comes over another row. */
    public interface DragListener {
        void drag(int from, int to);
    }

    /** Told where a dragged row was dropped. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Makes, moves and removes the view that shows the dragged row. */
    public interface FloatViewManager {
        View onCreateFloatView(int position);

        void onDragFloatView(View floatView, Point location, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DragListener dragListener;
    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;
    private boolean switchItemNow = true;

    private View floatView;
    private final Point floatLoc = new Point();
    private final Point touchLoc = new Point();
    private int floatViewHeight;
    private int srcPos = -1;
    private int floatPos = -1;
    private int offsetX;
    private int offsetY;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    /**
     * When true, the drag listener is told each step (from the row the float view left to the
     * row it came over); when false, from the row the drag started at to the row it came over.
     */
    public void setSwitchItemNow(boolean switchItemNow) {
        this.switchItemNow = switchItemNow;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /** The view that shows the dragged row, or null when no drag is on. */
    public View getmFloatView() {
        return floatView;
    }

    /** Where the float view's top left corner is, in this list's coordinates. */
    public Point getmFloatLoc() {
        return floatLoc;
    }

    public int getmFloatViewHeight() {
        return floatViewHeight;
    }

    /**
     * Starts dragging the row at the given adapter position; deltaX and deltaY are the touch
     * point within the row. False when dragging is off, a drag is on, or no float view is made.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!dragEnabled || floatView != null || floatViewManager == null) {
            return false;
        }
        View v = floatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int width = lp != null && lp.width > 0 ? lp.width : getWidth() - getPaddingLeft() - getPaddingRight();
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        floatView = v;
        floatViewHeight = v.getMeasuredHeight();
        srcPos = position;
        floatPos = srcPos;
        offsetX = deltaX;
        offsetY = deltaY;
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (row != null) {
            floatLoc.set(row.getLeft(), row.getTop());
        }
        invalidate();
        return true;
    }

    /** Ends the drag without a drop. */
    public void cancelDrag() {
        if (floatView != null) {
            endDrag();
        }
    }

    private void endDrag() {
        View v = floatView;
        floatView = null;
        srcPos = -1;
        floatPos = -1;
        if (floatViewManager != null) {
            floatViewManager.onDestroyFloatView(v);
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveFloatView(x, y);
                break;
            case MotionEvent.ACTION_UP:
                moveFloatView(x, y);
                int from = srcPos;
                int to = floatPos;
                if (dropListener != null && from >= 0 && to >= 0) {
                    dropListener.drop(from, to);
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void moveFloatView(int x, int y) {
        touchLoc.set(x, y);
        floatLoc.set(getPaddingLeft(), y - offsetY);
        if (floatViewManager != null) {
            floatViewManager.onDragFloatView(floatView, floatLoc, touchLoc);
        }
        // Near an edge the list scrolls on under the float view.
        int edge = floatViewHeight / 2;
        if (y < edge) {
            smoothScrollBy(-edge, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(edge, 50);
        }
        int pos = pointToPosition(getWidth() / 2, floatLoc.y + floatViewHeight / 2);
        int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (pos != INVALID_POSITION) {
            pos -= getHeaderViewsCount();
            if (pos >= 0 && pos < count && pos != floatPos) {
                int from = switchItemNow ? floatPos : srcPos;
                floatPos = pos;
                if (dragListener != null) {
                    dragListener.drag(from, pos);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatLoc.x, floatLoc.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
