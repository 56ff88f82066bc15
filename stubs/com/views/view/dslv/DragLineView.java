package com.views.view.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the drag-sort list library's DragLineView: draws, beside a list, a line between
 * two heights given in window coordinates (the dragged row and the row it would join), with a
 * dot at each end; nothing when the two are equal.
 */
public class DragLineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float pointA;
    private float pointB;

    public DragLineView(Context context) {
        this(context, null);
    }

    public DragLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Sets the two ends of the line, as heights in window coordinates. */
    public void setPointYs(float pointA, float pointB) {
        this.pointA = pointA;
        this.pointB = pointB;
        invalidate();
    }

    public void clearPoints() {
        setPointYs(0f, 0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pointA == pointB) {
            return;
        }
        getLocationInWindow(location);
        float x = getWidth() / 2f;
        float a = pointA - location[1];
        float b = pointB - location[1];
        canvas.drawLine(x, a, x, b, paint);
        canvas.drawCircle(x, a, paint.getStrokeWidth() * 2, paint);
        canvas.drawCircle(x, b, paint.getStrokeWidth() * 2, paint);
    }
}
