/*
 * Draws a colour wheel that fills the smaller side of the view, and reports the colour under a
 * touch inside it. onDraw lays a sweep gradient of hues under a radial gradient that fades from
 * white at the centre to transparent at the rim. onTouchEvent turns the touch's angle into hue and
 * its distance into saturation at full brightness, then passes the packed colour to the listener
 * from setImageTouchListener. Both methods take the centre and radius from the current size, so
 * the drawn colours and the reported ones use the same geometry.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the angle gives the hue and the distance from the centre the saturation. A touch
 * inside the disk tells the listener the colour under the finger.
 */
public class ColorFullDiskView extends View {

    public interface ColorTouchListener {
        void onColorTouched(int color);
    }

    /**
     * Reused for every draw; its shader is replaced each time, so it follows the latest size.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorTouchListener touchListener;

    public ColorFullDiskView(Context context) {
        super(context);
    }

    public ColorFullDiskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageTouchListener(ColorTouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * Half the smaller side, so the disk fits inside the view. It is 0 before the first layout.
     */
    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        // With no size yet there is nothing to draw, and RadialGradient rejects a radius that is
        // not positive.
        if (r <= 0)
            return;
        Shader sweep = new SweepGradient(cx, cy,
                new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED}, null);
        // White at the centre fading to transparent white at r is painted over the hues, so
        // saturation rises with distance, matching dist / r in onTouchEvent.
        Shader radial = new RadialGradient(cx, cy, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        paint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
        canvas.drawCircle(cx, cy, r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        float r = radius();
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Touches outside the disk, or before the view has a size, get the default View handling.
        if (r <= 0 || dist > r)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            // atan2 grows clockwise on screen because y points down, and the sweep's colours also
            // run clockwise, so subtracting from 360 makes the hue match the painted colour.
            // Example: a touch straight below the centre gives 90 degrees and hue 270, between
            // blue and magenta. A touch straight above gives -90, which becomes 450 % 360 = 90.
            float hue = (float) ((360 - Math.toDegrees(Math.atan2(dy, dx))) % 360);
            float saturation = (float) (dist / r);
            int color = Color.HSVToColor(new float[]{hue, saturation, 1f});
            if (touchListener != null)
                touchListener.onColorTouched(color);
        }
        // Any event inside the disk is consumed, so the view keeps getting the rest of the
        // gesture.
        return true;
    }
}
