/*
 * Text-input dialog with a title, an input field and cancel/confirm buttons, whose views are
 * filled in onCreate from values stored by the constructors and setEnabledState. The confirm
 * button is enabled and disabled through a main-looper Handler: initViews queues the starting
 * state from confirmEnabled, and every text change queues enable for non-empty text or disable for
 * empty text. Either button hides the keyboard, drops queued handler messages and reports to the
 * InputDialogListener before dismissing.
 */
package com.zentalia.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentalia.lpmsrecyclerview.R;

public class InputDialog extends Dialog {
    private TextView titleView;
    private Button cancelButton, confirmButton;
    public EditText inputField;
    private InputDialogListener listener;
    private String title = "";
    private String hint = "";
    private String subHint = "";
    private String cancelText = "";
    private String confirmText = "";
    private boolean confirmEnabled = true;
    private boolean dismissEnabled = true;
    private int inputType = -1;

    /**
     * Message 0 enables the confirm button in the active button color, and -1 disables it with the
     * other color. Because messages are handled later on the main looper, the last one queued
     * decides the final state.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // 启用确认按钮
                confirmButton.setTextColor(getContext().getResources().getColor(R.color.lpms_dlg_btn));
                confirmButton.setEnabled(true);
            } else if (msg.what == -1) {
                // 禁用确认按钮
                confirmButton.setTextColor(getContext().getResources().getColor(R.color.color_505050));
                confirmButton.setEnabled(false);
            }
        }
    };

    /**
     * The keyboard is hidden and pending enable/disable messages are removed first, so none runs
     * after the dialog closes. The listener is called before dismiss(), and with no listener set
     * neither button dismisses the dialog.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard(inputField);
            if (handler != null) {
                handler.removeCallbacksAndMessages(null); // 移除 Runnable 和 Message
            }
            if (view == cancelButton) {
                if (listener != null) {
                    listener.onCancel();
                    dismiss();
                }
            } else if (view == confirmButton) {
                if (listener != null) {
                    listener.onConfirm(inputField.getText().toString());
                    dismiss();
                }
            }
        }
    };

    private TextChangedCallback textChangedCallback = null;

    /**
     * Only initViews reads this, so it must be set before the dialog is first shown; after that,
     * typing decides the button state.
     */
    public void setEnabledState(boolean isEnabled) {
        confirmEnabled = isEnabled;
    }

    public InputDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Empty strings leave the layout's own title and button texts in place, since initViews only
     * applies non-empty values.
     */
    public InputDialog(Context context, int themeResId, String title, String confirmText, String cancelText) {
        this(context, themeResId);
        this.title = title;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
    }

    /**
     * initViews must run first, because bindTextWatcher and setupInput use the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_dlg_input);
        initViews();
        bindTextWatcher();
        setupInput();
    }

    private void initViews() {
        titleView = findViewById(R.id.dlg_title);
        cancelButton = findViewById(R.id.dlg_cancel);
        inputField = findViewById(R.id.dlg_input);
        confirmButton = findViewById(R.id.dlg_confirm);
        if (handler != null) {
            // Queues the starting state instead of applying it directly, so the color and enabled
            // flag change once the main looper handles the message.
            handler.sendEmptyMessage(confirmEnabled ? 0 : -1);
        }
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        setCanceledOnTouchOutside(false);

        if (!TextUtils.isEmpty(title)) titleView.setText(title);
        if (!TextUtils.isEmpty(cancelText)) cancelButton.setText(cancelText);
        if (!TextUtils.isEmpty(confirmText)) confirmButton.setText(confirmText);
    }

    private void bindTextWatcher() {
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Empty text queues disable and any text queues enable, so the first edit
                // overrides the starting state. The callback runs before the queued message is
                // handled, so an enabled state it sets on the button is then replaced by that
                // message.
                if (TextUtils.isEmpty(charSequence.toString())) {
                    if (handler != null) {
                        handler.sendEmptyMessage(-1);
                    }
                } else {
                    if (handler != null) {
                        handler.sendEmptyMessage(0);
                    }
                }
                if (textChangedCallback != null) {
                    textChangedCallback.onTextChanged2(charSequence, confirmButton);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void setupInput() {
        applyInputType();
    }

    private void applyInputType() {
        // An inputType of -1 keeps the input type defined in the layout.
        if (inputField != null && inputType != -1) {
            inputField.setInputType(inputType);
        }
    }

    private void hideKeyboard(View view) {
        // Focus is cleared first, then the soft keyboard is hidden for the view's window, but only
        // when the input method manager reports it is active.
        view.clearFocus();
        InputMethodManager inputMgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null && inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void setTextChangedCallback(TextChangedCallback callback) {
        textChangedCallback = callback;
    }

    public void setListener(InputDialogListener listener) {
        this.listener = listener;
    }

    public interface InputDialogListener {
        void onCancel();
        void onConfirm(String output);
    }

    public interface TextChangedCallback {
        void onTextChanged2(CharSequence charSequence, Button button);
    }
}
