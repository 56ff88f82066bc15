/*
 * Builds a dialog from DialogLayouts helpers: a title that stays hidden until a non-empty one is
 * set, a message, and a Cancel and OK button row. Each button either hands the dialog to the
 * ActionDialogListener, which then decides whether to dismiss it, or dismisses the dialog directly
 * when no listener is set. The other setters only change text, visibility, colour and how the
 * dialog may be cancelled.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

/**
 * Confirmation dialog: a title, a message, a cancel and a confirm button. The listener gets the
 * dialog and decides whether to dismiss it; with no listener a button just closes the dialog.
 */
public class ActionDialog extends Dialog {

    /**
     * Told which button was pressed.
     */
    public interface ActionDialogListener {
        /**
         * The dialog stays open unless this method dismisses it.
         */
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private final TextView titleView;
    private final TextView messageView;
    private final Button cancelButton;
    private final Button confirmButton;
    /**
     * Read at click time, so it may be set any time after construction.
     */
    private ActionDialogListener listener;

    public ActionDialog(Context context) {
        super(context, R.style.CustomDialog);
        // The first button returned becomes cancel and the second confirm, in the order of the
        // labels passed.
        LinearLayout box = DialogLayouts.column(context, Color.WHITE);
        titleView = DialogLayouts.addTitle(box);
        // Hidden until setTitle is given a non-empty title.
        titleView.setVisibility(View.GONE);
        messageView = DialogLayouts.addText(box, Color.DKGRAY);
        Button[] buttons = DialogLayouts.addButtonRow(box, "Cancel", "OK");
        cancelButton = buttons[0];
        confirmButton = buttons[1];
        setContentView(box);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener set, the listener alone decides whether the dialog closes.
                if (listener != null)
                    listener.onCancel(ActionDialog.this);
                else
                    dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onConfirm(ActionDialog.this);
                else
                    dismiss();
            }
        });
    }

    public void setTitle(String title) {
        // Null is shown as empty text. Both null and "" hide the title.
        titleView.setText(title == null ? "" : title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        // Null is shown as empty text.
        messageView.setText(message == null ? "" : message);
    }

    public void setButtons(String cancelText, String confirmText) {
        setCancelText(cancelText);
        setConfirmText(confirmText);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelVisible(boolean visible) {
        // GONE takes the button out of the layout instead of leaving a blank space.
        cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonTextColor(int color) {
        cancelButton.setTextColor(color);
        confirmButton.setTextColor(color);
    }

    /**
     * Whether the back key closes the dialog.
     */
    public void setCancelOnBack(boolean cancel) {
        // Dialog's cancelable flag governs the back key.
        setCancelable(cancel);
    }

    /**
     * Whether a touch outside closes the dialog.
     */
    public void setCancelOnOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    public void setListener(ActionDialogListener listener) {
        this.listener = listener;
    }
}
