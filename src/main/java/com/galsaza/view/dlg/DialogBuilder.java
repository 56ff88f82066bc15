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
 * Builds a message dialog with a title, a message and up to two buttons (cancel on the left,
 * confirm on the right). A button whose text is empty is hidden. The dialog is built by create()
 * or on the first show(), and keeps the texts set before or after.
 */
public class DialogBuilder {

    /**
     * Told which button was pressed, with the dialog to dismiss.
     */
    public interface DialogCallback {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private Button cancelButton;
    private Button confirmButton;

    private String title = "";
    private String message = "";
    private String cancelText = "";
    private String confirmText = "";
    private boolean cancelable = true;
    private DialogCallback callback;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog and its views, once; later calls refresh the texts.
     */
    public Dialog create() {
        if (dialog == null) {
            dialog = new Dialog(context, R.style.CustomDialog);
            LinearLayout box = DialogLayouts.column(context, Color.WHITE);
            titleView = DialogLayouts.addTitle(box);
            messageView = DialogLayouts.addText(box, Color.DKGRAY);
            Button[] buttons = DialogLayouts.addButtonRow(box, "", "");
            cancelButton = buttons[0];
            confirmButton = buttons[1];
            dialog.setContentView(box);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onCancel(dialog);
                    else
                        dialog.dismiss();
                }
            });
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onConfirm(dialog);
                    else
                        dialog.dismiss();
                }
            });
        }
        refresh();
        return dialog;
    }

    private void refresh() {
        if (dialog == null)
            return;
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        cancelButton.setText(cancelText);
        cancelButton.setVisibility(TextUtils.isEmpty(cancelText) ? View.GONE : View.VISIBLE);
        confirmButton.setText(confirmText);
        confirmButton.setVisibility(TextUtils.isEmpty(confirmText) ? View.GONE : View.VISIBLE);
        dialog.setCancelable(cancelable);
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
        refresh();
    }

    public void hideTitle() {
        setTitle("");
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
        refresh();
    }

    public void setButtons(String cancelText, String confirmText) {
        this.cancelText = cancelText == null ? "" : cancelText;
        this.confirmText = confirmText == null ? "" : confirmText;
        refresh();
    }

    /**
     * Shows only the confirm button, with this text.
     */
    public void setSingleButton(String confirmText) {
        setButtons("", confirmText);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        refresh();
    }

    /**
     * Clears title, message and button texts for the next use.
     */
    public void reset() {
        title = "";
        message = "";
        cancelText = "";
        confirmText = "";
        refresh();
    }

    public void show() {
        create().show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing())
            dialog.dismiss();
    }
}
