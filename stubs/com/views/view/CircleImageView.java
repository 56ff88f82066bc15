package com.views.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the custom views library's CircleImageView: an ImageView drawn inside a circle
 * that can turn like a record while music plays. The turn goes one degree a step, a step every
 * "smoothness" milliseconds; it can be paused where it is, cancelled, or reset to upright.
 */
public class CircleImageView extends ImageView {

    private final Path clip = new Path();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int smoothness = 20;
    private boolean rotating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!rotating) {
                return;
            }
            setRotation((getRotation() + 1f) % 360f);
            handler.postDelayed(this, smoothness);
        }
    };

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The milliseconds between two one-degree steps of the turn. */
    public void setSmoothness(int smoothness) {
        this.smoothness = Math.max(1, smoothness);
    }

    /** Starts turning, or goes on from where a pause left it. */
    public void roatateStart() {
        if (!rotating) {
            rotating = true;
            handler.postDelayed(step, smoothness);
        }
    }

    /** Stops turning and keeps the angle reached. */
    public void roatatePause() {
        rotating = false;
        handler.removeCallbacks(step);
    }

    /** Stops turning. */
    public void roatateCancel() {
        roatatePause();
    }

    /** Stops turning and sets the image upright again. */
    public void resetRoatate() {
        roatatePause();
        setRotation(0f);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
