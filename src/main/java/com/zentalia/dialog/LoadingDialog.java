/*
 * Builds the loading and message dialogs in code and posts every request to a Handler on the main
 * looper, so that callers on any thread end up touching views only on the main thread. The static
 * field current holds the one loading dialog. Each showLoading call closes that dialog first, and
 * its timeout task closes it only while it is still the same dialog. Message dialogs are not kept
 * in current; the user closes them with their buttons.
 */
package com.zentalia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The one loading dialog of the music-service pages, and their message dialog. Everything runs on
 * the main thread; a null or finishing activity shows nothing.
 */
public class LoadingDialog {

    /**
     * current and dismissCurrent are used only inside runnables posted to this handler, so all
     * access to them happens on one thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Dialog current;

    /**
     * show true replaces any loading dialog with one showing message, closed again after
     * timeoutMillis when that is above 0; show false closes it.
     */
    public static void showLoading(final Activity activity, final boolean show, final long timeoutMillis, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old dialog is closed before the checks below, so a call with show false, or
                // one with a finishing activity, still closes it.
                dismissCurrent();
                if (!show || activity == null || activity.isFinishing()) {
                    return;
                }
                final Dialog dialog = new Dialog(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                // The padding is 16 density-independent pixels: at a density of 2.0 this gives 32
                // pixels.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                layout.setPadding(padding, padding, padding, padding);
                layout.addView(new ProgressBar(activity));
                if (!TextUtils.isEmpty(message)) {
                    TextView text = new TextView(activity);
                    text.setText(message);
                    text.setPadding(padding, 0, 0, 0);
                    layout.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                dialog.setContentView(layout);
                // Back does not close the dialog; only the next showLoading call or the timeout
                // does.
                dialog.setCancelable(false);
                dialog.show();
                current = dialog;
                // With a timeoutMillis of 10000, for example, the dialog closes ten seconds later.
                // The identity check stops an older timer from closing a newer dialog that
                // replaced this one.
                if (timeoutMillis > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (current == dialog) {
                                dismissCurrent();
                            }
                        }
                    }, timeoutMillis);
                }
            }
        });
    }

    /**
     * A message with a confirm button and, when cancelText is given, a cancel button. A null
     * confirmText shows "OK".
     */
    public static void showMessage(final Activity activity, final String title, final String message, final String cancelText,
                                   final String confirmText, final DialogInterface.OnClickListener onConfirm) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                // TextUtils.isEmpty treats an empty confirmText like null, so the button reads
                // "OK" in both cases.
                builder.setPositiveButton(TextUtils.isEmpty(confirmText) ? "OK" : confirmText, onConfirm);
                if (!TextUtils.isEmpty(cancelText)) {
                    // The cancel button has no listener, so it only closes the dialog.
                    builder.setNegativeButton(cancelText, null);
                }
                builder.show();
            }
        });
    }

    private static void dismissCurrent() {
        if (current != null) {
            // dismiss can throw once the dialog's window is gone. The exception is caught and
            // current is cleared either way, so the next call starts clean.
            try {
                current.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            current = null;
        }
    }
}
