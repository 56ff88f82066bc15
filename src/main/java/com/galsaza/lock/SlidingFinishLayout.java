/*
 * Lets the user drag the whole layout rightward to dismiss it. onInterceptTouchEvent takes a
 * rightward drag past the touch slop away from the child views. onTouchEvent then moves the layout
 * with the finger and, on release, either calls the listener or animates back. The two handlers
 * share downX and dragging, so a drag that the intercept starts already counts as dragging when
 * the finger lifts.
 */
package com.galsaza.lock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * The lock screen's root: the user drags it to the right, and letting go past a third of its width
 * tells the listener to close the screen; a shorter drag springs back.
 */
public class SlidingFinishLayout extends RelativeLayout {

    /** Told when the user has slid the layout far enough to close the screen. */
    public interface OnSlidingFinishListener {
        void onSlidingFinish();
    }

    private OnSlidingFinishListener listener;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public SlidingFinishLayout(Context context) {
        this(context, null);
    }

    public SlidingFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlidingFinishListener(OnSlidingFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only movement to the right is measured, so a leftward or vertical swipe never
                // takes the gesture from the children.
                if (ev.getRawX() - downX > touchSlop) {
                    dragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped at zero, so the layout never moves left of where it rests.
                float dx = Math.max(0, event.getRawX() - downX);
                dragging = dragging || dx > touchSlop;
                setTranslationX(dx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float moved = Math.max(0, event.getRawX() - downX);
                // With a width of 900 the threshold is 300: letting go at 350 calls the listener
                // and leaves the layout where it is, while letting go at 250 springs back. With no
                // listener set, it always springs back.
                if (dragging && moved > getWidth() / 3f && listener != null) {
                    listener.onSlidingFinish();
                } else {
                    animate().translationX(0).setDuration(200).start();
                }
                // Cleared so the next gesture must cross the touch slop again.
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
