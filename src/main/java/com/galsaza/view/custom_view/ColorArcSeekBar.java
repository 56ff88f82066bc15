/*
 * Draws a 270° arc from 135° to 45°, clockwise in canvas angles where 0° points right, shaded with
 * a rainbow sweep gradient, plus a white thumb at the current progress. Touches are turned into an
 * angle about the view centre, then into progress from 0 to MAX. The listener hears start on down,
 * a change for every accepted touch point, and stop on up or cancel.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar drawn as a coloured arc of SWEEP_ANGLE degrees, open at the bottom. Dragging along the
 * arc sets the progress from 0 to MAX.
 */
public class ColorArcSeekBar extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(ColorArcSeekBar colorArcSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(ColorArcSeekBar colorArcSeekBar);

        void onStopTrackingTouch(ColorArcSeekBar colorArcSeekBar);
    }

    static final int MAX = 100;
    static final float START_ANGLE = 135f;
    static final float SWEEP_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private OnSeekArcChangeListener listener;
    private int progress = 0;

    public ColorArcSeekBar(Context context) {
        super(context);
        init();
    }

    public ColorArcSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Stroke width scales with the smaller side. The arc rectangle is inset by one stroke
        // width on each edge, which keeps its centre at the view centre used by updateFromTouch.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        arcPaint.setStrokeWidth(stroke);
        arcRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The shader is rebuilt on each draw because its centre depends on the view size. It
        // starts and ends with red, so colours meet without a seam; the arc shows only the part it
        // covers.
        arcPaint.setShader(new SweepGradient(arcRect.centerX(), arcRect.centerY(),
                new int[]{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // For example, progress 50 gives 135 + 135 = 270°, straight up, since canvas y grows
        // downward.
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * progress / MAX);
        // Half the width and half the height are used as separate radii, so the thumb stays on the
        // arc even when the view is not square and the arc is an oval.
        float cx = (float) (arcRect.centerX() + arcRect.width() / 2 * Math.cos(angle));
        float cy = (float) (arcRect.centerY() + arcRect.height() / 2 * Math.sin(angle));
        canvas.drawCircle(cx, cy, stroke, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // A touch-down also moves the thumb, so a tap on the arc jumps straight there.
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(float x, float y) {
        // atan2 with canvas y gives degrees from -180 to 180 in the same clockwise sense as
        // drawArc.
        double deg = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Adding 720 before the modulo keeps the result non-negative. For example, a touch
        // straight right (0°) gives (0 - 135 + 720) % 360 = 225, so progress is round(225 / 270 *
        // 100) = 83.
        double fromStart = (deg - START_ANGLE + 720) % 360;
        // Touches in the 90° gap at the bottom are ignored, and progress keeps its value.
        if (fromStart > SWEEP_ANGLE)
            return;
        progress = (int) Math.round(fromStart / SWEEP_ANGLE * MAX);
        invalidate();
        // The listener is told on every accepted touch point, even when the rounded progress is
        // unchanged.
        if (listener != null)
            listener.onProgressChanged(this, progress, true);
    }
}
