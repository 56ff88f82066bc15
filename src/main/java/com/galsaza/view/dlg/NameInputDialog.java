/*
 * Asks for a name on a dark-grey card holding a title, a content text, a single-line field and two
 * buttons. The buttons start without labels, so callers set them with setCancelText and
 * setConfirmText. Cancel only dismisses. Confirm dismisses and then hands the trimmed field text
 * to the callback, if one is set.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for a name for something shown in the dialog (its content text, e.g. a stream address).
 * Confirm closes the dialog and hands the typed name to the callback.
 */
public class NameInputDialog extends Dialog {

    public interface Callback2 {
        void onConfirm(String content);
    }

    private final TextView titleView;
    private final TextView contentView;
    private final EditText nameEdit;
    private final Button cancelButton;
    private final Button confirmButton;
    /**
     * Stays null until setCallback is called; confirm then only closes the dialog.
     */
    private Callback2 callback;

    public NameInputDialog(Context context, int themeResId) {
        super(context, themeResId);
        LinearLayout box = DialogLayouts.column(context, Color.DKGRAY);
        titleView = DialogLayouts.addText(box, Color.WHITE);
        contentView = DialogLayouts.addText(box, Color.LTGRAY);
        nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        box.addView(nameEdit);
        // Both labels start empty, and nothing here hides an empty button, so an unlabeled button
        // still shows and takes clicks.
        Button[] buttons = DialogLayouts.addButtonRow(box, "", "");
        cancelButton = buttons[0];
        confirmButton = buttons[1];
        setContentView(box);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the dialog closes even with no callback. The name is
                // trimmed, so " Kitchen " arrives as "Kitchen" and a blank field gives "".
                dismiss();
                if (callback != null)
                    callback.onConfirm(nameEdit.getText().toString().trim());
            }
        });
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setContentText(String content) {
        contentView.setText(content);
    }

    /**
     * Replaces the light grey set in the constructor.
     */
    public void setContentTextColor(int color) {
        contentView.setTextColor(color);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setCancelTextColor(int color) {
        cancelButton.setTextColor(color);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setConfirmTextColor(int color) {
        confirmButton.setTextColor(color);
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }
}
