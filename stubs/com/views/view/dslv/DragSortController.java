package com.views.view.dslv;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Stand-in for the drag-sort list library's DragSortController: watches the touches on a
 * {@link DragSortListView} and starts a drag of the row touched, on touch down, on a drag or on
 * a long press as its drag init mode says. When a drag handle id is set, only a touch on that
 * view of a row starts a drag. Taps and long presses on rows are passed to the
 * {@link OnTapListener}. This stand-in offers no remove gesture: the remove settings are kept
 * only.
 */
public class DragSortController extends SimpleFloatViewManager
        implements View.OnTouchListener, GestureDetector.OnGestureListener {

    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    /** Told of a tap and of a long press on a row, by list position. */
    public interface OnTapListener {
        void onSingleTapUp(int position);

        void onLongPress(int position);
    }

    private final DragSortListView dslv;
    private final GestureDetector detector;
    private final int touchSlop;
    private int dragHandleId;
    private int flingHandleId;
    private int clickRemoveId;
    private boolean removeEnabled;
    private int removeMode;
    private boolean sortEnabled = true;
    private int dragInitMode = ON_DOWN;
    private OnTapListener tapListener;

    private int hitPos = -1;
    private int downX;
    private int downY;
    private int deltaX;
    private int deltaY;

    public DragSortController(DragSortListView dslv) {
        super(dslv);
        this.dslv = dslv;
        this.detector = new GestureDetector(dslv.getContext(), this);
        this.touchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
    }

    /** The id of the view in a row that a drag must start on; 0 for the whole row. */
    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setFlingHandleId(int id) {
        flingHandleId = id;
    }

    public void setClickRemoveId(int id) {
        clickRemoveId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
        removeEnabled = enabled;
    }

    public void setRemoveMode(int mode) {
        removeMode = mode;
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    /** One of {@link #ON_DOWN}, {@link #ON_DRAG} and {@link #ON_LONG_PRESS}. */
    public void setDragInitMode(int mode) {
        dragInitMode = mode;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /** Starts a drag of the row at the adapter position; false when sorting is off or it fails. */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        return sortEnabled && dslv.startDrag(position, deltaX, deltaY);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!dslv.isDragEnabled() || dslv.isDragging()) {
            return false;
        }
        detector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragInitMode == ON_DRAG && hitPos != -1
                && Math.abs((int) ev.getY() - downY) > touchSlop) {
            int pos = hitPos;
            hitPos = -1;
            startDrag(pos, deltaX, deltaY);
        }
        return false;
    }

    /** The adapter position of the row whose drag handle is under the point, or -1. */
    private int handleHit(int x, int y) {
        int position = dslv.pointToPosition(x, y);
        int adapterPos = position - dslv.getHeaderViewsCount();
        if (position == DragSortListView.INVALID_POSITION || adapterPos < 0
                || adapterPos >= dslv.getCount() - dslv.getHeaderViewsCount() - dslv.getFooterViewsCount()) {
            return -1;
        }
        View row = dslv.getChildAt(position - dslv.getFirstVisiblePosition());
        if (row == null) {
            return -1;
        }
        deltaX = x - row.getLeft();
        deltaY = y - row.getTop();
        if (dragHandleId == 0) {
            return adapterPos;
        }
        View handle = row.findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return -1;
        }
        int[] rowLoc = new int[2];
        int[] handleLoc = new int[2];
        row.getLocationOnScreen(rowLoc);
        handle.getLocationOnScreen(handleLoc);
        int hx = handleLoc[0] - rowLoc[0];
        int hy = handleLoc[1] - rowLoc[1];
        boolean inside = deltaX >= hx && deltaX < hx + handle.getWidth()
                && deltaY >= hy && deltaY < hy + handle.getHeight();
        return inside ? adapterPos : -1;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        downX = (int) e.getX();
        downY = (int) e.getY();
        hitPos = handleHit(downX, downY);
        if (hitPos != -1 && dragInitMode == ON_DOWN) {
            int pos = hitPos;
            hitPos = -1;
            startDrag(pos, deltaX, deltaY);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int position = dslv.pointToPosition((int) e.getX(), (int) e.getY());
        if (hitPos != -1 && dragInitMode == ON_LONG_PRESS) {
            int pos = hitPos;
            hitPos = -1;
            dslv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            startDrag(pos, deltaX, deltaY);
        }
        if (tapListener != null && position != DragSortListView.INVALID_POSITION) {
            tapListener.onLongPress(position);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        hitPos = -1;
        int position = dslv.pointToPosition((int) e.getX(), (int) e.getY());
        if (tapListener != null && position != DragSortListView.INVALID_POSITION) {
            tapListener.onSingleTapUp(position);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
