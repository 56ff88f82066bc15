/*
 * Keeps at most one MessageDialog open through a single static reference. Each show method
 * dismisses the one still showing, then builds and shows a new one and hooks releaseOnDismiss so
 * the reference clears when that dialog closes. showDialog makes a one-button dialog that neither
 * back nor an outside touch can cancel. showDialogWithActions makes a two-button dialog that
 * forwards both buttons to the caller's listener.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.view.dlg.MessageDialog;

import config.ThemeColors;

public class QobuzDialogs
{
    /**
     * The dialog most recently shown, or null once it is dismissed; all callers share it, since
     * the methods are static and take the context per call.
     */
    static private MessageDialog dialog;

    static public void showDialog(Context context, String title, String message, String buttomText, final View.OnClickListener listener)
    {
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }

        final int accentColor = ThemeColors.colorAccent;

        dialog = new MessageDialog(context, R.style.dialog_tran);

        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setConfirmTextAndColor(buttomText, accentColor);
        dialog.setTwoButtonMode(false);
        releaseOnDismiss(dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The caller's listener is optional; with null, a click runs no caller code.
        dialog.setConfirmClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener != null)
                    listener.onClick(view);
            }
        });
    }

    static public void showDialogWithActions(Context context, String title, String message,
                                             String action1, String action2,
                                             final MessageDialog.DialogButtonListener actions)
    {
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }

        final int accentColor = ThemeColors.colorAccent;

        dialog = new MessageDialog(context, R.style.dialog_tran);

        dialog.show();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelText(action1);
        dialog.setOptionTextAndColor(action2, accentColor);
        dialog.setTwoButtonMode(true);
        releaseOnDismiss(dialog);
        // Unlike showDialog, setCancelable is not called here.
        dialog.setCanceledOnTouchOutside(false);

        // Each button is forwarded only when actions is non-null.
        dialog.setButtonListener(new MessageDialog.DialogButtonListener()
        {
            @Override
            public void onCancel()
            {
                if(actions != null)
                    actions.onCancel();
            }

            @Override
            public void onConfirm()
            {
                if(actions != null)
                    actions.onConfirm();
            }
        });
    }

    /**
     * The identity check keeps a newer dialog's reference when an older, replaced dialog reports
     * its dismissal afterwards.
     */
    private static void releaseOnDismiss(final MessageDialog shown)
    {
        shown.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                if(dialog == shown)
                    dialog = null;
            }
        });
    }

    /**
     * Does nothing when no dialog is showing.
     */
    static public void dismissDialog()
    {
        if(dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
            dialog = null;
        }
    }
}
