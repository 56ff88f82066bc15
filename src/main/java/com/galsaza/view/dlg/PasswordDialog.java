/*
 * Builds the dialog as one white column from DialogLayouts: a title holding the network name, a
 * message line, a masked password field, a remember box and a Cancel/Confirm row. Both buttons
 * report to the callback given to setCallback, which must be set before the user taps them.
 * Without a callback, Cancel only closes the dialog and Confirm does nothing.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;

/**
 * Asks for the Wi-Fi password of a network, filled with the one stored for it, and whether to
 * remember it. The callback decides what to do and whether to dismiss.
 */
public class PasswordDialog extends Dialog {

    public interface PasswordDialogCallback {
        void onCancel();

        /**
         * Receives the box's state and the field's text as typed, not trimmed, so the password can
         * be empty.
         */
        void onConfirm(boolean isRemember, String password);
    }

    private final TextView messageView;
    private final EditText passwordEdit;
    private final CheckBox rememberBox;
    private PasswordDialogCallback callback;

    /**
     * A null password shows as an empty field.
     */
    public PasswordDialog(Context context, String password, String name) {
        super(context, R.style.CustomDialog);
        LinearLayout box = DialogLayouts.column(context, Color.WHITE);
        DialogLayouts.addTitle(box).setText(name);
        messageView = DialogLayouts.addText(box, Color.DKGRAY);
        passwordEdit = new EditText(context);
        passwordEdit.setSingleLine(true);
        // The text class combined with the password variation keeps the characters masked as they
        // are typed.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setText(password == null ? "" : password);
        rememberBox = new CheckBox(context);
        rememberBox.setText(SkinStrings.getString("adddevice_Remember_password"));
        // Remembering is on unless the user clears it.
        rememberBox.setChecked(true);
        box.addView(passwordEdit);
        box.addView(rememberBox);
        Button[] buttons = DialogLayouts.addButtonRow(box, SkinStrings.getString("devicelist_Cancel"),
                SkinStrings.getString("devicelist_Confirm"));
        // Cancel is read from index 0 and Confirm from index 1, the order their labels are passed
        // in.
        Button cancel = buttons[0];
        Button confirm = buttons[1];
        setContentView(box);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a callback, closing is left to it; the dialog dismisses itself only when
                // none is set.
                if (callback != null)
                    callback.onCancel();
                else
                    dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm never dismisses the dialog itself, so a wrong password can be retyped
                // while it stays open.
                if (callback != null)
                    callback.onConfirm(rememberBox.isChecked(), passwordEdit.getText().toString());
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setCallback(PasswordDialogCallback callback) {
        this.callback = callback;
    }
}
