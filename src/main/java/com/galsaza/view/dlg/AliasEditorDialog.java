/*
 * Edits a single alias in a text field, with a title and cancel and confirm actions. The
 * constructor builds the whole dialog, so the setters work before show. Confirm trims the text,
 * closes the dialog and then hands the value to the OnAliasConfirmListener; cancel only closes it.
 * Every close goes through dismiss, which first hides the soft keyboard.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.utils.ViewUtils;

public class AliasEditorDialog extends Dialog {

    View rootView;
    RelativeLayout contentLayout;
    TextView titleText;
    EditText aliasEdit;
    TextView cancelText;
    TextView confirmText;
    public OnAliasConfirmListener listener;

    public AliasEditorDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);

        Window window = getWindow();
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws, so this call precedes the inflation below.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // A ColorDrawable with no color set is transparent, so only the layout's own background
        // shows.
        window.setBackgroundDrawable(new ColorDrawable());

        rootView = LayoutInflater.from(context).inflate(R.layout.dlg_alias_editor_new, null);
        setContentView(rootView);
        ViewUtils.setupViews((ViewGroup) rootView);

        titleText = rootView.findViewById(R.id.vtitle);
        aliasEdit = rootView.findViewById(R.id.valias);
        cancelText = rootView.findViewById(R.id.vcancel);
        confirmText = rootView.findViewById(R.id.vconfirm);
        contentLayout = rootView.findViewById(R.id.content);

        // Plain text, with the keyboard capitalising the first letter of each word.
        aliasEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        cancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The value is read before dismiss, with surrounding spaces dropped, so "  Kitchen
                // " is reported as "Kitchen". An empty field reports an empty string.
                String value = aliasEdit.getText().toString().trim();
                dismiss();

                if (listener != null) {
                    listener.onConfirm(AliasEditorDialog.this, value);
                }
            }
        });

        aliasEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void setTitle(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setCancelText(String cancelText) {
        if (this.cancelText != null) {
            this.cancelText.setText(cancelText);
        }
    }

    public void setConfirmText(String confirmText) {
        if (this.confirmText != null) {
            this.confirmText.setText(confirmText);
        }
    }

    public void setHint(String hint) {
        if (aliasEdit != null) {
            aliasEdit.setHint(hint);
        }
    }

    /**
     * A null alias leaves the field unchanged. A non-empty alias focuses the field and puts the
     * cursor after its last character, for example at index 3 for "Den".
     */
    public void setAlias(String alias) {
        if (alias == null)
            return;
        aliasEdit.setText(alias);
        if (alias.length() > 0) {
            aliasEdit.requestFocus();
            aliasEdit.setSelection(alias.length());
        }
    }

    public void setConfirmListener(OnAliasConfirmListener l) {
        this.listener = l;
    }

    /**
     * Hides the keyboard attached to the edit field's window, identified by that field's window
     * token.
     */
    public void hideKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aliasEdit.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard before the window goes away; confirm and cancel both end here.
     */
    @Override
    public void dismiss() {
        hideKeyboard(getContext());
        super.dismiss();
    }

    /**
     * Receives the dialog and the trimmed text after the dialog has already been dismissed.
     */
    public interface OnAliasConfirmListener {
        public void onConfirm(Dialog dialog, String alias);
    }
}
