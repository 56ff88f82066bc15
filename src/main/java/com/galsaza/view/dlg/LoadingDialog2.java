/*
 * Self-closing spinner. Each show schedules a dismissal SHOW_MILLIS (2000 ms) later on the main
 * looper, and touches outside the dialog do not close it.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galsaza.AudioCast.R;

/**
 * Short spinner shown while playback is being started; it closes itself after SHOW_MILLIS, as
 * callers show it and never dismiss it.
 */
public class LoadingDialog2 extends Dialog {

    static final long SHOW_MILLIS = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LoadingDialog2(Context context) {
        super(context, R.style.CustomDialog);
        LinearLayout box = new LinearLayout(context);
        box.setGravity(Gravity.CENTER);
        box.addView(new ProgressBar(context));
        setContentView(box);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        super.show();
        // Drops any dismissal still pending from an earlier show, so showing again restarts the
        // full 2000 ms instead of closing early.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss when the dialog was already closed another way.
                if (isShowing())
                    dismiss();
            }
        }, SHOW_MILLIS);
    }
}
