package com.views.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the custom views library's MapCircleSeekBar: a round dial whose progress (0 to
 * 100) maps onto an arc of 270 degrees that opens at the bottom, set by touching or dragging
 * along the ring. A background picture (the clock) may be drawn behind the ring and turned with
 * the progress; a line from the middle to the thumb may be shown.
 */
public class MapCircleSeekBar extends View {

    /** Told when the user starts, moves and ends a touch on the dial. */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(MapCircleSeekBar seekBar, int progress);

        void onStartTrackingTouch(MapCircleSeekBar seekBar);

        void onStopTrackingTouch(MapCircleSeekBar seekBar, int progress);
    }

    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;
    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnSeekBarChangeListener listener;
    private Drawable clockDrawable;
    private boolean lineVisible = true;
    private boolean bgRotate = true;
    private int progress;

    public MapCircleSeekBar(Context context) {
        this(context, null);
    }

    public MapCircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8 * density);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.WHITE);
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setStrokeWidth(2 * density);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the progress, 0 to 100, without telling the listener. */
    public void setProgressMapped(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setClockDrawable(Drawable drawable) {
        this.clockDrawable = drawable;
        invalidate();
    }

    /** Whether the line from the middle to the thumb is drawn. */
    public void setLineVisible(boolean visible) {
        this.lineVisible = visible;
        invalidate();
    }

    /** Whether the background picture turns with the progress. */
    public void setBGRotate(boolean rotate) {
        this.bgRotate = rotate;
        invalidate();
    }

    private float progressAngle() {
        return START_ANGLE + SWEEP * progress / MAX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float stroke = ringPaint.getStrokeWidth();
        float radius = Math.min(cx, cy) - stroke;
        if (clockDrawable != null) {
            canvas.save();
            if (bgRotate) {
                canvas.rotate(SWEEP * progress / MAX, cx, cy);
            }
            clockDrawable.setBounds((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
            clockDrawable.draw(canvas);
            canvas.restore();
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, ringPaint);
        canvas.drawArc(oval, START_ANGLE, SWEEP * progress / MAX, false, progressPaint);
        double rad = Math.toRadians(progressAngle());
        float tx = cx + (float) (radius * Math.cos(rad));
        float ty = cy + (float) (radius * Math.sin(rad));
        if (lineVisible) {
            canvas.drawLine(cx, cy, tx, ty, thumbPaint);
        }
        canvas.drawCircle(tx, ty, stroke, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, progress);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(float x, float y) {
        float angle = (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        float fromStart = (angle - START_ANGLE + 720f) % 360f;
        if (fromStart > SWEEP) {
            // In the gap at the bottom: take the nearer end.
            fromStart = fromStart - SWEEP < (360f - SWEEP) / 2f ? SWEEP : 0f;
        }
        int value = Math.round(fromStart / SWEEP * MAX);
        if (value != progress) {
            progress = value;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress);
            }
        }
    }
}
