package com.galsaza.action.prime;

import android.content.Context;

import com.galsaza.AudioCast.R;
import com.galsaza.view.dlg.MessageDialog;

import config.ThemeColors;

/**
 * Shows a message dialog with a confirm button and, when a cancel text is given, a cancel button.
 * The dialog closes on either button, and the callback is told which one was pressed.
 */
public class DialogHelper {

    /** Told which button closed the dialog. */
    public abstract static class DialogCallback {
        /** The dialog was closed with the cancel button. */
        public void onClose() {
        }

        public abstract void onConfirm();
    }

    public static void showDialog(Context context, String title, String message, String cancelText,
                                  String confirmText, final DialogCallback callback) {
        final MessageDialog dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        if (cancelText == null) {
            dialog.setConfirmTextAndColor(confirmText, ThemeColors.colorAccent);
            dialog.setTwoButtonMode(false);
            dialog.setConfirmClickListener(v -> {
                dialog.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            });
            return;
        }
        dialog.setCancelTextAndColor(cancelText, ThemeColors.colorSecondary);
        dialog.setOptionTextAndColor(confirmText, ThemeColors.colorAccent);
        dialog.setTwoButtonMode(true);
        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                if (callback != null) {
                    callback.onClose();
                }
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
    }
}
