/*
 * Keeps one MessageDialog at a time in a static reference, and dismisses a visible one before
 * showing the next. Both show methods call show() first, which creates the dialog's views, and
 * only then fill in text, buttons and backgrounds. The reference is cleared only when this class
 * dismisses the dialog. A dialog closed from its own buttons or the back key stays referenced
 * until the next show, and the checks below then report it as not showing.
 */
package com.galsaza.view.dlg;

import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;

public class MessageDialogManager
{
    private static MessageDialog currentDialog;
    
    /**
     * Shows one confirm button and blocks both outside touches and the back key, so the dialog
     * stays up until code dismisses it, for example from the listener.
     */
    public static void showSingleButton(MessageDlgItem item, final View.OnClickListener listener)
    {
        // A null item or activity returns without touching the current dialog.
        if(item == null)
            return;
        if(item.activity == null)
            return;
        if(null != currentDialog && currentDialog.isShowing())
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new MessageDialog(item.activity, R.style.CustomDialog);
        // show() must come first, because MessageDialog binds its views in onCreate, which runs on
        // the first show.
        currentDialog.show();
        currentDialog.setTitle(item.title);
        currentDialog.setMessage(item.message);
        currentDialog.setMessageGravity(item.message_gravity);
        currentDialog.setConfirmTextAndColor(item.btnConfimText, item.btnConfimColor);
        currentDialog.setTwoButtonMode(false);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.setConfirmClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {
                if(listener != null)
                    listener.onClick(v);                
            }
        });
    }

    public static void showTwoButton(MessageDlgItem item, final MessageDialog.DialogButtonListener listener)
    {
        if(item == null)
            return;
        if(item.activity == null)
            return;
        if(null != currentDialog && currentDialog.isShowing())
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        // A negative dlgStyle keeps the default preset 1; any other value is passed to
        // MessageDialog, where only 2 changes the look.
        if(item.dlgStyle < 0)
        {
            currentDialog = new MessageDialog(item.activity, R.style.CustomDialog);
        }
        else
        {
            currentDialog = new MessageDialog(item.activity, item.dlgStyle, R.style.CustomDialog);
        }
        currentDialog.show();
        currentDialog.setTitle(item.title);
        currentDialog.setMessage(item.message);
        currentDialog.setMessageGravity(item.message_gravity);
        currentDialog.setCancelTextAndColor(item.btnCancelText, item.btnCancelColor);
        currentDialog.setOptionTextAndColor(item.btnConfimText, item.btnConfimColor);
        // Custom backgrounds are set after show, so they override what applyStyles painted during
        // creation.
        if(item.isDlgBGCustom)
        {
            currentDialog.setDialogBackground(item.dlg_bg);
        }
        if(item.isBtnsCustomBG)
        {
            currentDialog.setButtonBackgrounds(item.btnCancelBG, item.btnConfirmBG);
        }
        currentDialog.setTwoButtonMode(true);
        // Only outside touches are blocked here; the back key can still cancel this dialog.
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            
            @Override
            public void onConfirm()
            {
                if(listener != null)
                    listener.onConfirm();
                
            }
            
            @Override
            public void onCancel()
            {
                if(listener != null)
                    listener.onCancel();
            }
        });
    }

    /**
     * Gives the same answer as isDialogShowing.
     */
    public static boolean isShowing()
    {
        if(currentDialog != null && currentDialog.isShowing())
    	{
    		return true;
    	}
        return false;
    }
    
    public static void dismissDialog()
    {
    	if(currentDialog != null && currentDialog.isShowing())
    	{
    		currentDialog.dismiss();
            currentDialog = null;
    	}
    }

    /**
     * Whether the dialog shown last is still on screen.
     */
    public static boolean isDialogShowing()
    {
        return currentDialog != null && currentDialog.isShowing();
    }
}
