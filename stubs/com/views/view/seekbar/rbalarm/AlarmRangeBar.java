package com.views.view.seekbar.rbalarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the custom views library's AlarmRangeBar: a horizontal bar with one tick per
 * label (such as the sleep timer's times) and a thumb that snaps to the nearest tick when
 * touched or dragged; the listener is told the index of the tick chosen.
 */
public class AlarmRangeBar extends View {

    /** Told when the thumb moves to another tick. */
    public interface RangeBarChangeListener {
        void onIndexChange(AlarmRangeBar rangeBar, int index);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
    private RangeBarChangeListener listener;
    private int index;

    public AlarmRangeBar(Context context) {
        this(context, null);
    }

    public AlarmRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.WHITE);
        barPaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The labels under the ticks, by tick index. */
    public void setBarTexts(Map<Integer, String> barTexts) {
        texts.clear();
        if (barTexts != null) {
            texts.putAll(barTexts);
        }
        invalidate();
    }

    /** The colour of the bar, its ticks and their labels. */
    public void setBarColor(int color) {
        barPaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    public void setOnRangeBarChangeListener(RangeBarChangeListener listener) {
        this.listener = listener;
    }

    private int tickCount() {
        return texts.isEmpty() ? 2 : texts.lastKey() + 1;
    }

    private float tickX(int i) {
        float pad = getPaddingLeft() + barPaint.getStrokeWidth() * 4;
        float width = getWidth() - pad - getPaddingRight() - barPaint.getStrokeWidth() * 4;
        return pad + width * i / Math.max(1, tickCount() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 3f;
        int count = tickCount();
        canvas.drawLine(tickX(0), y, tickX(count - 1), y, barPaint);
        float tick = barPaint.getStrokeWidth() * 2;
        for (int i = 0; i < count; i++) {
            canvas.drawLine(tickX(i), y - tick, tickX(i), y + tick, barPaint);
            String label = texts.get(i);
            if (label != null) {
                canvas.drawText(label, tickX(i), y + tick + textPaint.getTextSize() * 1.5f, textPaint);
            }
        }
        canvas.drawCircle(tickX(index), y, tick * 2, barPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            int nearest = 0;
            for (int i = 1; i < tickCount(); i++) {
                if (Math.abs(tickX(i) - event.getX()) < Math.abs(tickX(nearest) - event.getX())) {
                    nearest = i;
                }
            }
            if (nearest != index) {
                index = nearest;
                invalidate();
                if (listener != null) {
                    listener.onIndexChange(this, index);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
