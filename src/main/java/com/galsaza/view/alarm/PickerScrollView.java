/*
 * Draws a column of ItemPicker texts centred on the selected index and moves that index as the
 * finger drags. Drawing and touch handling share the selected field, and both space rows by
 * rowHeight, which is derived from mMaxTextSize. The listener is told on setSelected and on every
 * touch release or cancel, even when the selection did not change.
 */
package com.galsaza.view.alarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galsaza.view.alarm.bean.ItemPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows a column of {@link ItemPicker} texts with the selected one in the middle,
 * larger. Dragging up or down moves the selection one row per row height; on release, and when
 * a row is selected from code, the listener hears the row that ends up selected.
 */
public class PickerScrollView extends View {

    /** Told the row the wheel settled on. */
    public interface OnSelectListener {
        void onSelect(ItemPicker pickers, int selectPos);
    }

    /**
     * This list is never null, because setData replaces null with an empty list.
     */
    private List<ItemPicker> data = new ArrayList<>();
    private int selected = 0;
    private float mMaxTextSize = 40f;
    private float mMinTextSize = 24f;
    private int textColor = Color.BLACK;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSelectListener listener;
    private float lastY;
    private float moved;

    public PickerScrollView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public PickerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<ItemPicker> data) {
        this.data = data != null ? data : new ArrayList<ItemPicker>();
        // Keeps selected in range when the new list is shorter. An empty list leaves selected at
        // 0; onDraw then draws nothing and onTouchEvent refuses touches.
        if (selected >= this.data.size()) {
            selected = 0;
        }
        invalidate();
    }

    public void setSelected(int index) {
        // An out-of-range index is ignored and the listener is not told.
        if (index < 0 || index >= data.size()) {
            return;
        }
        selected = index;
        invalidate();
        if (listener != null) {
            listener.onSelect(data.get(selected), selected);
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setmMaxTextSize(float size) {
        this.mMaxTextSize = size;
        invalidate();
    }

    public void setmMinTextSize(float size) {
        this.mMinTextSize = size;
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    /**
     * Rows are spaced 1.8 times the largest text size, so the default 40 gives 72 pixels.
     */
    private float rowHeight() {
        return mMaxTextSize * 1.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(textColor);
        for (int i = 0; i < data.size(); i++) {
            // dist is the row's offset from the selected row. For example, selected 3 and i 1 give
            // dist -2, so that row is drawn two rows above centre.
            int dist = i - selected;
            float y = cy + dist * rowHeight();
            // Rows lying more than one row height beyond the view's edges are not drawn.
            if (y < -rowHeight() || y > getHeight() + rowHeight()) {
                continue;
            }
            paint.setTextSize(dist == 0 ? mMaxTextSize : mMinTextSize);
            paint.setAlpha(dist == 0 ? 255 : 120);
            // Adding a third of the text size lowers the baseline so the text sits roughly centred
            // on y.
            canvas.drawText(data.get(i).getShowContent(), cx, y + paint.getTextSize() / 3f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the rest of that gesture's MOVE and UP events are not
        // delivered.
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                moved = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // moved accumulates drag distance since the last row step. A downward drag
                // (positive) moves the selection toward earlier rows.
                moved += event.getY() - lastY;
                lastY = event.getY();
                // Each full row height of drag steps one row and keeps the remainder. For example,
                // with a row height of 72, a 160-pixel drag down from selected 5 gives selected 3
                // and moved 16. At the first or last row, extra drag simply builds up.
                while (moved > rowHeight() && selected > 0) {
                    selected--;
                    moved -= rowHeight();
                }
                while (moved < -rowHeight() && selected < data.size() - 1) {
                    selected++;
                    moved += rowHeight();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onDraw ignores moved and places rows at whole-row positions, so clearing it only
                // resets the next gesture.
                moved = 0;
                if (listener != null) {
                    listener.onSelect(data.get(selected), selected);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
