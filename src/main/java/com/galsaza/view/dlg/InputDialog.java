package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog asking for one line of text: a title, a message, the input field and a cancel and a
 * confirm button. Confirm hands the typed text to the listener; the text watcher can enable or
 * disable the confirm button as the user types.
 */
public class InputDialog extends Dialog {

    /**
     * Told which button was pressed; onConfirm gets the typed text.
     */
    public interface InputDialogListener {
        void onCancel();

        void onConfirm(String text);
    }

    /**
     * Told of each change of the typed text, with the confirm button to enable or disable.
     */
    public interface InputTextWatcher {
        void onTextChanged(CharSequence text, Button confirmButton);
    }

    public TextView titleView;
    /** The message above the input field. */
    public TextView hintView;
    public EditText inputText;
    public Button cancelView;
    public Button confirmView;

    private InputDialogListener listener;
    private InputTextWatcher textWatcher;

    public InputDialog(Context context, int themeResId) {
        super(context, themeResId);
        LinearLayout box = DialogLayouts.column(context, Color.WHITE);
        titleView = DialogLayouts.addTitle(box);
        hintView = DialogLayouts.addText(box, Color.DKGRAY);
        inputText = new EditText(context);
        inputText.setSingleLine(true);
        box.addView(inputText);
        Button[] buttons = DialogLayouts.addButtonRow(box, "Cancel", "OK");
        cancelView = buttons[0];
        confirmView = buttons[1];
        setContentView(box);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCancel();
                else
                    dismiss();
            }
        });
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onConfirm(inputText.getText().toString());
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textWatcher != null)
                    textWatcher.onTextChanged(s, confirmView);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title == null ? "" : title);
    }

    public void setMessage(String message) {
        hintView.setText(message == null ? "" : message);
        hintView.setVisibility(View.VISIBLE);
    }

    public void setTipVisible(boolean visible) {
        hintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setInputText(String text) {
        inputText.setText(text == null ? "" : text);
        inputText.setSelection(inputText.getText().length());
    }

    public void setHintText(String hint) {
        inputText.setHint(hint);
    }

    public void setInputVisible(boolean visible) {
        inputText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelVisible(boolean visible) {
        cancelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCancelText(String text) {
        cancelView.setText(text);
    }

    public void setConfirmText(String text) {
        confirmView.setText(text);
    }

    public void setCancelButton(String text, int color) {
        setCancelText(text);
        cancelView.setTextColor(color);
    }

    public void setConfirmButton(String text, int color) {
        setConfirmText(text);
        confirmView.setTextColor(color);
    }

    public void setInputDialogListener(InputDialogListener listener) {
        this.listener = listener;
    }

    public void setInputTextWatcher(InputTextWatcher watcher) {
        this.textWatcher = watcher;
    }

    /**
     * Empties the input field before the dialog is shown again.
     */
    public void reset() {
        inputText.setText("");
    }
}
