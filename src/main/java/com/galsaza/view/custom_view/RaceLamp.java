/*
 * Draws LAMP_COUNT dots evenly around a circle and lights one at a time, moving on every
 * STEP_MILLIS. The step Runnable reposts itself on the view's message queue from attach until
 * detach. Each step only advances the lit index and invalidates, and onDraw paints all dots from
 * the current size and colour.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Running-light indicator shown while the app waits for a speaker: LAMP_COUNT dots in a circle,
 * one lit after the other.
 */
public class RaceLamp extends View {

    static final int LAMP_COUNT = 12;
    static final long STEP_MILLIS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    /**
     * Index of the bright dot, from 0 to LAMP_COUNT - 1. Dot 0 sits at the right, and the index
     * runs clockwise on screen.
     */
    private int lit = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Wraps around: after dot 11 comes dot 0.
            lit = (lit + 1) % LAMP_COUNT;
            invalidate();
            postDelayed(this, STEP_MILLIS);
        }
    };

    public RaceLamp(Context context) {
        super(context);
    }

    public RaceLamp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Stepping starts once attached, after the first delay.
        postDelayed(step, STEP_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching, so no step runs on a view that is off the window.
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The dot radius is 1/16 of the smaller side, and the ring is pulled in by one dot radius.
        // Example: a 160x160 view gives dot 10 and ring radius 70, so the dots reach exactly the
        // edge.
        float dot = Math.min(getWidth(), getHeight()) / 16f;
        float r = Math.min(cx, cy) - dot;
        for (int i = 0; i < LAMP_COUNT; i++) {
            double a = 2 * Math.PI * i / LAMP_COUNT;
            paint.setColor(color);
            // The alpha is set after setColor, which would otherwise replace it with the colour's
            // own alpha.
            paint.setAlpha(i == lit ? 255 : 70);
            canvas.drawCircle((float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), dot, paint);
        }
    }
}
