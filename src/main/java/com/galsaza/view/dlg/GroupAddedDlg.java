/*
 * Tells the user that multi-room grouping succeeded. The cancel button is hidden and both listener
 * calls just dismiss the dialog.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;

import com.zalsabex.SkinStrings;

/**
 * Tells the user that the speakers now play as one group; one button closes it.
 */
public class GroupAddedDlg extends ActionDialog {

    public GroupAddedDlg(Context context) {
        super(context);
        setMessage(SkinStrings.getString("devicelist_Multi_room_mode_successful"));
        setConfirmText(SkinStrings.getString("devicelist_Confirm"));
        setCancelVisible(false);
        setCancelOnOutside(true);
        setListener(new ActionDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onCancel(Dialog dialog) {
                // Dismisses like onConfirm, so either call the listener receives ends the same
                // way.
                dialog.dismiss();
            }
        });
    }
}
