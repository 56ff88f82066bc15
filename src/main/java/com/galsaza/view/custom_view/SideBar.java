/*
 * Draws the LETTERS entries in equal-height rows down the view and maps a touch's vertical
 * position to a row. dispatchTouchEvent tracks the chosen row. Entering a new row tells the
 * listener, shows the letter in the optional overlay TextView and redraws that row in white.
 * Lifting or cancelling clears the choice and hides the overlay. Every touch event reaching the
 * view is consumed here.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Letter index at the side of a sorted list (A to Z, then #). Touching or sliding over a letter
 * tells the listener and shows the letter in the overlay text view while the finger is down.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * Row order equals array order, so the touched index selects the entry directly; there are 27
     * rows.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView letterView;
    private int textColor = Color.GRAY;
    /**
     * -1 means no row is chosen, so no letter is drawn white.
     */
    private int chosen = -1;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The view that shows the touched letter large over the list.
     */
    public void setTextView(TextView letterView) {
        this.letterView = letterView;
    }

    public void setSideTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        float cell = (float) height / LETTERS.length;
        // The text size is 80% of the row height or of the width, whichever is smaller. Example:
        // height 540 gives 20 px rows, so 16 px text when the width is at least 20.
        paint.setTextSize(Math.min(cell * 0.8f, width * 0.8f));
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.WHITE : textColor);
            float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
            // The baseline sits at the bottom of row i.
            float y = cell * i + cell;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Example: height 540 and y = 100 give 100 / 540 * 27 = 5.0, which is "F". The cast
        // truncates toward zero, so a touch just above the top still maps to 0, while values
        // further off fall outside the range check below.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Release is handled before the row check, so lifting the finger never reports a letter.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            chosen = -1;
            if (letterView != null)
                letterView.setVisibility(View.INVISIBLE);
            invalidate();
            return true;
        }
        // The listener fires once per change of row, not on every move event inside the same row.
        if (index != chosen && index >= 0 && index < LETTERS.length) {
            chosen = index;
            if (listener != null)
                listener.onTouchingLetterChanged(LETTERS[index]);
            if (letterView != null) {
                letterView.setText(LETTERS[index]);
                letterView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}
