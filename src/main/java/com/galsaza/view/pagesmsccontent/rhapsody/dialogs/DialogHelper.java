/*
 * Shows themed message dialogs from static calls and keeps the one on screen in a single static
 * field. Both show methods first dismiss a dialog that is still showing and clear the field. They
 * then build a new MessageDialog, show it, and only afterwards fill in title, text and buttons.
 * dismissDialog works on that same shared instance, and caller listeners are wrapped so that
 * passing null is allowed.
 */
package com.galsaza.view.pagesmsccontent.rhapsody.dialogs;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.view.dlg.MessageDialog;

public class DialogHelper {

    // Only one dialog is kept on screen; showing a new one dismisses the previous one.
    private static MessageDialog dialog;

    /**
     * One-button dialog that ignores both the back key and taps outside it, so the user can only
     * leave through the confirm button or a dismissDialog call.
     */
    public static void showButtonDialog(final Context context, final String title, final String description, final String buttonString, final View.OnClickListener onClickListener) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(description);
        dialog.setConfirmTextAndColor(buttonString, config.ThemeColors.colorAccent);
        dialog.setTwoButtonMode(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The wrapper forwards the click only when a listener was given; with null the
                // confirm button triggers nothing from this class.
                if (onClickListener != null)
                    onClickListener.onClick(view);
            }
        });
    }

    /**
     * Two-button dialog; unlike showButtonDialog it does not call setCancelable(false), so only
     * taps outside it are blocked.
     */
    public static void showCallbackDialog(final Context context, final String title, final String description, final String cancelString, final String confirmString, final MessageDialog.DialogButtonListener dialogButtonListener) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new MessageDialog(context, R.style.CustomDialog);
        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(description);
        dialog.setCancelText(cancelString);
        dialog.setOptionTextAndColor(confirmString, config.ThemeColors.colorAccent);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                if (dialogButtonListener != null)
                    dialogButtonListener.onCancel();
            }

            @Override
            public void onConfirm() {
                if (dialogButtonListener != null)
                    dialogButtonListener.onConfirm();
            }
        });
    }

    /**
     * Does nothing when no dialog is held or the held dialog is already hidden; in that second
     * case the field keeps its reference.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
