package com.views.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the custom views library's ProgressWheel: a ring (the rim) with an arc (the bar)
 * that grows with the progress, and a text in its middle, as the firmware upgrade shows its
 * percentage. The progress is counted against a maximum (100 unless set).
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float maxProgress = 100f;
    private int progress;
    private String text = "";
    private boolean notShowCircle;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(6 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(6 * density);
        barPaint.setColor(Color.BLUE);
        circlePaint.setColor(0x22000000);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxProgressStandard(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    /** Sets the progress, counted against the maximum. */
    public void setProgressStardard(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int currentProgress() {
        return progress;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    /** Leaves out the filled circle inside the ring. */
    public void setNotShowCircle(boolean notShowCircle) {
        this.notShowCircle = notShowCircle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        bounds.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        if (!notShowCircle) {
            canvas.drawOval(bounds, circlePaint);
        }
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        float sweep = maxProgress <= 0 ? 0 : Math.min(1f, progress / maxProgress) * 360f;
        canvas.drawArc(bounds, -90, sweep, false, barPaint);
        float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.centerX(), y, textPaint);
    }
}
