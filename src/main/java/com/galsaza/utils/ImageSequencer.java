package com.galsaza.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of drawable resources in an image view one after another, at a set interval, once
 * or in a loop, until stopped.
 */
public class ImageSequencer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Integer> images = new ArrayList<>();
    private ImageView view;
    private boolean loop = true;
    private long intervalMs = 500;
    private int index = 0;
    private boolean running = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running || view == null || images.isEmpty()) {
                return;
            }
            if (index >= images.size()) {
                if (!loop) {
                    running = false;
                    return;
                }
                index = 0;
            }
            view.setImageResource(images.get(index++));
            handler.postDelayed(this, intervalMs);
        }
    };

    /** Starts showing the images in the view from the first one. */
    public void start(ImageView view, List<Integer> images) {
        stop();
        this.view = view;
        this.images.clear();
        if (images != null) {
            this.images.addAll(images);
        }
        index = 0;
        running = true;
        handler.post(step);
    }

    /** Whether to start over after the last image, and the time each image is shown. */
    public void setOptions(boolean loop, int intervalMs) {
        this.loop = loop;
        this.intervalMs = intervalMs;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(step);
    }
}
