/*
 * Keeps at most one MessageDialog on screen through a single static reference that every method
 * here reads and writes. Each show method first dismisses any dialog still showing, then builds a
 * new one with the CustomDialog style and shows it. It then fills in the title, message and button
 * texts and colors, and wraps the caller's listener so that a null listener is ignored.
 * clearOnDismiss clears the reference when the tracked dialog closes, and dismissDialog closes it
 * from outside.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.view.dlg.MessageDialog;

import config.ThemeColors;

/**
 * 对话框帮助类
 * 用于管理和显示各种对话框
 */
public class DialogHelper {
    
    /**
     * The most recently shown dialog, or null once it has been dismissed.
     */
    private static MessageDialog currentDialog;

    private static void clearOnDismiss(final MessageDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The identity check keeps a newer dialog's reference when an older one closes
                // late: if dialog A is replaced by B and A's dismiss fires afterwards,
                // currentDialog is B, so it is not cleared.
                if (currentDialog == dialog) {
                    currentDialog = null;
                }
            }
        });
    }
    
    /**
     * 显示带确认按钮的对话框
     */
    public static void showDialog(Context context, String title, String content, 
                                 String confirmText, final View.OnClickListener listener) {
        // A dialog that is stored but no longer showing is just overwritten, without calling
        // dismiss.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        
        currentDialog = new MessageDialog(context, R.style.CustomDialog);
        clearOnDismiss(currentDialog);
        // The dialog is shown before its title, message and buttons are set, so the setters act on
        // a dialog that is already visible.
        currentDialog.show();
        currentDialog.setTitle(title);
        currentDialog.setMessage(content);
        currentDialog.setConfirmTextAndColor(confirmText, ThemeColors.colorAccent);
        currentDialog.setTwoButtonMode(false);
        currentDialog.setCanceledOnTouchOutside(false);
        // Unlike the two-button variants, this also turns off cancel, so the back key does not
        // close the dialog; confirm or dismissDialog closes it.
        currentDialog.setCancelable(false);
        
        currentDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
    
    /**
     * 显示带取消和确认按钮的对话框，使用DialogButtonListener
     */
    public static void showDialogWithListener(Context context, String title, String content,
                                              String cancelText, String confirmText,
                                              final MessageDialog.DialogButtonListener listener) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        
        currentDialog = new MessageDialog(context, R.style.CustomDialog);
        clearOnDismiss(currentDialog);
        currentDialog.show();
        currentDialog.setTitle(title);
        currentDialog.setMessage(content);
        currentDialog.setCancelTextAndColor(cancelText, ThemeColors.colorSecondary);
        currentDialog.setOptionTextAndColor(confirmText, ThemeColors.colorAccent);
        currentDialog.setTwoButtonMode(true);
        // setCancelable is not called here, so the back key can still cancel the dialog; only
        // touches outside it are ignored.
        currentDialog.setCanceledOnTouchOutside(false);
        
        currentDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
            
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    /**
     * 显示带取消和确认按钮的对话框，使用DialogButtonListener
     */
    public static void showDialogWithIntListener(Context context, String title, String content,
                                                 String cancelText, int cancelColor, String confirmText,
                                                 final MessageDialog.DialogButtonListener listener) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        currentDialog = new MessageDialog(context, R.style.CustomDialog);
        clearOnDismiss(currentDialog);
        currentDialog.show();
        currentDialog.setTitle(title);
        currentDialog.setMessage(content);
        // Differs from showDialogWithListener only in the cancel button color, which the caller
        // passes instead of the theme's secondary color.
        currentDialog.setCancelTextAndColor(cancelText, cancelColor);
        currentDialog.setOptionTextAndColor(confirmText, ThemeColors.colorAccent);
        currentDialog.setTwoButtonMode(true);
        currentDialog.setCanceledOnTouchOutside(false);

        currentDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    /**
     * 隐藏当前对话框
     */
    public static void dismissDialog() {
        // If the dialog was already closed some other way, only the reference is cleared.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = null;
    }
}
