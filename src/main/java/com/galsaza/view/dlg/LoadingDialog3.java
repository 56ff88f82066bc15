package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading dialog with a spinner, an optional icon and a message. A timer, counting from each time
 * the dialog shows, can dismiss it after a timeout and tell a callback; a dialog made with
 * showLoading false shows only icon and message.
 */
public class LoadingDialog3 extends Dialog {

    /**
     * Told each interval while the timer runs, and once when it runs out.
     */
    public interface TimerCallback {
        void onTick(long millisUntilFinished);

        void onTimeout();
    }

    private ProgressBar progressBar;
    private ImageView iconView;
    private TextView messageView;
    private CountDownTimer timer;
    private long timeoutMillis;
    private long intervalMillis;
    private TimerCallback timerCallback;

    public LoadingDialog3(Context context, int themeResId) {
        this(context, true, themeResId);
    }

    public LoadingDialog3(Context context, boolean showLoading, int themeResId) {
        super(context, themeResId);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        progressBar = new ProgressBar(context);
        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.WHITE);
        box.addView(progressBar);
        box.addView(iconView);
        box.addView(messageView);
        setContentView(box);
        setLoadingVisible(showLoading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setIconVisible(boolean visible) {
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message, int color) {
        messageView.setText(message == null ? "" : message);
        messageView.setTextColor(color);
    }

    /**
     * Sets the message the dialog shows; its callers show it when their request goes out.
     */
    public void showMessage(String message, int color) {
        setMessage(message, color);
    }

    /**
     * Sets the timer with no callback: the dialog just closes when it runs out.
     */
    public void startTimer(long timeoutMillis, long intervalMillis) {
        startTimer(timeoutMillis, intervalMillis, null);
    }

    /**
     * Sets the timer, which runs from each show (at once if the dialog shows); when it runs out
     * the dialog closes and the callback hears onTimeout.
     */
    public void startTimer(long timeoutMillis, long intervalMillis, final TimerCallback callback) {
        this.timeoutMillis = timeoutMillis;
        this.intervalMillis = intervalMillis;
        this.timerCallback = callback;
        if (isShowing())
            runTimer();
    }

    private void runTimer() {
        stopTimeout();
        final TimerCallback callback = timerCallback;
        timer = new CountDownTimer(timeoutMillis, intervalMillis) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (callback != null)
                    callback.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                timer = null;
                if (isShowing())
                    dismiss();
                if (callback != null)
                    callback.onTimeout();
            }
        };
        timer.start();
    }

    @Override
    public void show() {
        super.show();
        if (timeoutMillis > 0)
            runTimer();
    }

    public void stopTimeout() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void dismiss() {
        stopTimeout();
        super.dismiss();
    }
}
