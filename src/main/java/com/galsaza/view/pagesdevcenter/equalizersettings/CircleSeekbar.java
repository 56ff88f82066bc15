package com.galsaza.view.pagesdevcenter.equalizersettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round level control for treble or bass: an arc filled in proportion to the progress (0 to
 * the maximum), the label and level in its middle, and a minus and a plus mark below. A tap on
 * the left half steps down, on the right half steps up; the step listener is told the progress
 * before the step and sets the new one. Touch is ignored while bTouch is off. mode_type 2 shows
 * the level centred on zero (progress minus half the maximum).
 */
public class CircleSeekbar extends View {

    /** Told a step down or up, with the progress before it. */
    public interface OnStepListener {
        void onIncrease(int progress);

        void onDecrease(int progress);
    }

    private int maxProgress = 10;
    private int progress = 0;
    private int progressColor = Color.BLUE;
    private int modeType = 1;
    private boolean bTouch = true;
    private String label = "";
    private Bitmap bmpMinus;
    private Bitmap bmpPlus;
    private OnStepListener stepListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleSeekbar(Context context) {
        super(context);
    }

    public CircleSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(maxProgress, progress));
        invalidate();
    }

    public void setProgressForColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    public void setMode_type(int modeType) {
        this.modeType = modeType;
        invalidate();
    }

    public void setbTouch(boolean bTouch) {
        this.bTouch = bTouch;
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setBmpMinus(Bitmap bmpMinus) {
        this.bmpMinus = bmpMinus;
        invalidate();
    }

    public void setBmpPlus(Bitmap bmpPlus) {
        this.bmpPlus = bmpPlus;
        invalidate();
    }

    public void setOnTouchListener(OnStepListener listener) {
        this.stepListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        oval.set(stroke, stroke, size - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(progressColor);
        float sweep = maxProgress > 0 ? 270f * progress / maxProgress : 0;
        canvas.drawArc(oval, 135, sweep, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 10f);
        canvas.drawText(label == null ? "" : label, size / 2f, size / 2f - size / 10f, paint);
        int shown = modeType == 2 ? progress - maxProgress / 2 : progress;
        paint.setTextSize(size / 6f);
        canvas.drawText(String.valueOf(shown), size / 2f, size / 2f + size / 10f, paint);

        if (bmpMinus != null) {
            canvas.drawBitmap(bmpMinus, size / 4f - bmpMinus.getWidth() / 2f, size - bmpMinus.getHeight() - stroke, null);
        }
        if (bmpPlus != null) {
            canvas.drawBitmap(bmpPlus, size * 3 / 4f - bmpPlus.getWidth() / 2f, size - bmpPlus.getHeight() - stroke, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bTouch) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (stepListener != null) {
                if (event.getX() < getWidth() / 2f) {
                    if (progress > 0) {
                        stepListener.onDecrease(progress);
                    }
                } else if (progress < maxProgress) {
                    stepListener.onIncrease(progress);
                }
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
