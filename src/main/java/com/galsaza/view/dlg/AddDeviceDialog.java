/*
 * Offers to add a new speaker. The texts come from SkinStrings keys. Both buttons close the
 * dialog, and confirm then opens LinkDeviceAddActivity.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.zalsabex.SkinStrings;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

/**
 * Asks whether to set up a new speaker; confirming opens the set-up screen.
 */
public class AddDeviceDialog extends ActionDialog {

    public AddDeviceDialog(final Context context) {
        super(context);
        setTitle(SkinStrings.getString("adddevice_Add_Device"));
        setMessage(SkinStrings.getString("adddevice_Add_a_new_speaker_to_your_network"));
        setButtons(SkinStrings.getString("devicelist_Cancel"), SkinStrings.getString("adddevice_Add_Device"));
        setCancelOnOutside(true);
        setListener(new ActionDialogListener() {
            @Override
            public void onConfirm(Dialog dialog) {
                dialog.dismiss();
                // The final constructor context is captured here to start the set-up screen. The
                // dialog is dismissed first so it does not stay open behind that screen.
                context.startActivity(new Intent(context, LinkDeviceAddActivity.class));
            }

            @Override
            public void onCancel(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }
}
