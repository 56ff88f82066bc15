/*
 * Decodes an animated GIF from a resource into a Movie and redraws it on every animation frame,
 * picking the frame from elapsed uptime so playback loops. setMovieResource loads the movie and
 * resets the start time. onMeasure sizes the view to the movie within what the parent allows.
 * onDraw scales each frame to fit while keeping its aspect ratio and centres it. New frames are
 * scheduled only while the view is visible.
 */
package com.galsaza.view.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF from a raw or drawable resource in a loop, scaled to fit the view.
 */
public class GifView extends View {

    private Movie movie;
    /**
     * 0 means playback has not started yet; the next onDraw records the current uptime here.
     */
    private long movieStart = 0;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts playing the GIF held by this resource from its first frame.
     */
    public void setMovieResource(int resId) {
        InputStream in = getResources().openRawResource(resId);
        try {
            // The result is only ever used behind null checks in onMeasure and onDraw.
            movie = Movie.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        movieStart = 0;
        // Movie drawing is known not to work on hardware-accelerated canvases, so the view draws
        // through a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // The measured size depends on the movie's size, so a new movie needs a new layout pass as
        // well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize uses the movie's natural size unless the spec is exact or caps it lower.
        int width = resolveSize(movie.width(), widthMeasureSpec);
        int height = resolveSize(movie.height(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null)
            return;
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0)
            movieStart = now;
        // A duration of 0 would make the modulo below divide by zero, so a 1000 ms loop is used
        // instead.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        // Example: 2500 ms after the start with a 1000 ms duration, frame time 500 is shown.
        movie.setTime((int) ((now - movieStart) % duration));
        if (movie.width() > 0 && movie.height() > 0) {
            // Example: a 300x200 view and a 100x100 movie give scale min(3, 2) = 2. The offsets
            // are in scaled units, so the frame is drawn at (25, 0), which is 50 px of margin on
            // each side.
            float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, (getWidth() / scale - movie.width()) / 2, (getHeight() / scale - movie.height()) / 2);
            canvas.restore();
        }
        // The loop reschedules itself only while visible. Once hidden, it stops until something
        // else redraws the view.
        if (getVisibility() == VISIBLE)
            postInvalidateOnAnimation();
    }
}
