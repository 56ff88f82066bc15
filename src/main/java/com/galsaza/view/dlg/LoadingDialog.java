/*
 * Modal progress dialog with a centred spinner above a message. The text starts white and can be
 * recoloured. The one-argument constructor applies the CustomDialog theme.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

/**
 * Modal loading dialog: a spinner with a message under it.
 */
public class LoadingDialog extends Dialog {

    private TextView messageView;

    public LoadingDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // 16dp is converted to pixels with the screen density, for example 32px at density 2.0,
        // and the cast drops any fraction.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.addView(new ProgressBar(context));
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(Color.WHITE);
        box.addView(messageView);
        setContentView(box);
    }

    public void setMessage(String message) {
        // Null is shown as empty text.
        messageView.setText(message == null ? "" : message);
    }

    /**
     * The colour stays in place for later setMessage(String) calls, which change only the text.
     */
    public void setMessage(String message, int color) {
        setMessage(message);
        messageView.setTextColor(color);
    }
}
