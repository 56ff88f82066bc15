/*
 * An indeterminate spinner view that draws a 270° arc with round caps, a 4 dp stroke and the
 * skin's accent colour. Each draw sets the start angle that the next frame uses. The view keeps
 * requesting frames only while it is visible.
 */
package com.galsaza.utils.CircularProgressBar.developer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import config.ThemeColors;

/**
 * An endless circular progress indicator: an arc in the skin's accent colour that turns while the
 * view is shown.
 */
public class SimpleProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle = 0f;

    public SimpleProgressBar(Context context) {
        this(context, null);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setColor(ThemeColors.colorAccent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inset equals the whole stroke width, so the arc's edges are not clipped at the
        // view's bounds.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270f, false, paint);
        // Each frame turns the arc by 6°, wrapping at 360°. Once the view is not visible, no
        // further frame is requested, and the spinner stays still until something redraws it.
        if (getVisibility() == VISIBLE) {
            angle = (angle + 6f) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
