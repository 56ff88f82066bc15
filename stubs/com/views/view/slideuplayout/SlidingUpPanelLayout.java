package com.views.view.slideuplayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding panel library's SlidingUpPanelLayout: its first child is the main
 * content and its second the panel, which slides up over the content (expanded) or down until
 * only its panel height shows at the bottom (collapsed). It slides when told to, or when the
 * user drags it while the layout is enabled; the listener follows the slide and is told when
 * the panel has expanded or collapsed.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    /** Told how far the panel has slid (0 collapsed, 1 expanded) and where it came to rest. */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);
    }

    /** A listener that does nothing, to override only what is needed. */
    public static class SimplePanelSlideListener implements PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelCollapsed(View panel) {
        }

        @Override
        public void onPanelExpanded(View panel) {
        }
    }

    private final int touchSlop;
    private PanelSlideListener listener;
    private int panelHeight;
    private float slideOffset;
    private ValueAnimator animator;
    private boolean dragging;
    private float downY;
    private float downOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    /** The height in pixels that the collapsed panel keeps showing. */
    public void setPanelHeight(int height) {
        panelHeight = height;
        applyOffset();
    }

    public void expandPanel() {
        slideTo(1f);
    }

    public void collapsePanel() {
        slideTo(0f);
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float range() {
        return Math.max(0, getHeight() - panelHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    private void applyOffset() {
        View panel = getPanel();
        if (panel != null) {
            panel.setTranslationY((1f - slideOffset) * range());
        }
    }

    private void setOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        applyOffset();
        if (listener != null && getPanel() != null) {
            listener.onPanelSlide(getPanel(), slideOffset);
        }
    }

    private void slideTo(final float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                setOffset(target);
                View panel = getPanel();
                if (listener != null && panel != null) {
                    if (target == 1f) {
                        listener.onPanelExpanded(panel);
                    } else {
                        listener.onPanelCollapsed(panel);
                    }
                }
            }
        });
        animator.start();
    }

    private boolean isOnPanel(float y) {
        View panel = getPanel();
        return panel != null && y >= panel.getTop() + panel.getTranslationY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // Down drags close an open panel, up drags open a closed one.
                if (isOnPanel(downY) && Math.abs(dy) > touchSlop
                        && ((dy > 0 && slideOffset > 0f) || (dy < 0 && slideOffset < 1f))) {
                    dragging = true;
                }
                return dragging;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                downOffset = slideOffset;
                return isOnPanel(downY);
            case MotionEvent.ACTION_MOVE:
                if (range() > 0) {
                    setOffset(downOffset - (ev.getY() - downY) / range());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                slideTo(slideOffset >= 0.5f ? 1f : 0f);
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
