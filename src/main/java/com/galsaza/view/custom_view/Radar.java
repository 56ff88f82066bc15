/*
 * Animates a radar screen: three concentric rings, a beam that turns DEGREES_PER_FRAME every
 * FRAME_MILLIS, and one dot per device counted by setCountOfDevices. The frame Runnable runs from
 * attach until detach, only advancing the beam angle and invalidating. onDraw rebuilds the picture
 * from the view size, the angle and the count.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.galsaza.model.DeviceItem;

import java.util.List;

/**
 * Radar shown while the app searches for speakers: a turning beam over rings, with one dot for
 * each speaker found so far.
 */
public class Radar extends View {

    static final long FRAME_MILLIS = 40;
    static final float DEGREES_PER_FRAME = 4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float beamAngle = 0;
    /**
     * Only the count of the list is kept; the devices themselves are not drawn individually.
     */
    private int deviceCount = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // 4 degrees every 40 ms is 90 frames, or 3.6 s, per full turn.
            beamAngle = (beamAngle + DEGREES_PER_FRAME) % 360;
            invalidate();
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public Radar(Context context) {
        super(context);
    }

    public Radar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows one dot for each speaker in the list.
     */
    public void setCountOfDevices(List<DeviceItem> devices) {
        deviceCount = devices == null ? 0 : devices.size();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first frame runs right away; later ones follow every FRAME_MILLIS.
        post(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setAlpha(90);
        // Rings at r/3, 2r/3 and r.
        for (int i = 1; i <= 3; i++)
            canvas.drawCircle(cx, cy, r * i / 3f, paint);
        paint.setAlpha(200);
        double a = Math.toRadians(beamAngle);
        // Angle 0 points right, and the beam turns clockwise on screen.
        canvas.drawLine(cx, cy, (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)), paint);
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < deviceCount; i++) {
            // Each index steps 137.5 degrees, so successive dots land at spread-out angles. A
            // dot's place depends only on its index, so dots stay still between frames.
            double d = Math.toRadians(137.5 * i);
            // Distances cycle with i % 3: 0.3r, 0.6r, 0.9r. The dots keep the 200 alpha set for
            // the beam.
            float dr = r * (0.3f + 0.6f * ((i % 3) / 2f));
            canvas.drawCircle((float) (cx + dr * Math.cos(d)), (float) (cy + dr * Math.sin(d)), r / 20f, paint);
        }
    }
}
