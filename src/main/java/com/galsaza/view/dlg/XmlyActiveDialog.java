/*
 * Shows a fixed layout whose back button simply closes the dialog.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

public class XmlyActiveDialog extends Dialog {
    private Context context;

    private TextView backButton;

    public XmlyActiveDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_dialog_xmly_active);
        bindViews();
        bindListeners();
        // Touches outside the dialog do not close it; only the back button or the back key does.
        setCanceledOnTouchOutside(false);
    }

    private void bindViews() {
        backButton = findViewById(R.id.xmly_active_dlg_back);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
