/*
 * Shows a message dialog with a title, a message, and either one confirm button or a row of cancel
 * and option buttons. The views exist only after onCreate, which Android runs on the first show(),
 * so every setter that touches a view must be called after show. Colors, text sizes and
 * backgrounds are kept as resource IDs in fields and pushed onto the views by applyStyles. That
 * method runs at creation and again from setBackgroundStyle. The buttons only forward clicks to
 * the registered callbacks and never close the dialog themselves.
 */
package com.galsaza.view.dlg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;

public class MessageDialog extends Dialog {
    /**
     * Fetched from the application in onCreate. applyStyles and the text-size setters read through
     * it, so they need onCreate to have run.
     */
    private Resources resources = null;
    public TextView titleText;
    public TextView messageText;
    public Button confirmButton;
    private DialogButtonListener buttonListener;
    private View.OnClickListener confirmClickListener;

    private LinearLayout twoButtonLayout;
    public Button cancelButton;
    public Button optionButton;
    private View vline1View;
    private View vline2View;
    private View splitView;

    private LinearLayout dialogLayout;

    /**
     * These are resource IDs rather than resolved values; applyStyles turns them into colors and
     * pixel sizes.
     */
    private int backgroundResId = R.drawable.dialog_message;

    private int titleColor = R.color.black;
    private int titleTextSize = R.dimen.font_20;
    private boolean titleBold = true;

    private int messageColor = R.color.black;
    private int messageTextSize = R.dimen.font_16;
    private boolean messageBold = false;

    private int confirmColor = R.color.blue;
    private int confirmTextSize = R.dimen.font_20;
    private boolean confirmBold = true;
    private int confirmBgResId = R.drawable.iheart_button_5_select;

    private int cancelColor = R.color.blue;
    private int cancelTextSize = R.dimen.font_20;
    private boolean cancelBold = true;
    private int cancelBgResId = R.drawable.iheart_button_6_select;

    private int optionColor = R.color.blue;
    private int optionTextSize = R.dimen.font_20;
    private boolean optionBold = true;
    private int optionBgResId = R.drawable.iheart_button_7_select;

    /**
     * Selects the preset applied by applyInitialStyle; 1 keeps the field defaults.
     */
    private int dlgStyle = 1;

    public MessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public MessageDialog(Context context, int dStyle, int themeResId) {
        super(context, themeResId);
        dlgStyle = dStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = WAApplication.instance.getResources();

        // Order matters here. Views are bound before listeners and styles reach them, and
        // applyInitialStyle adjusts the bold flags before applyStyles paints with them.
        setContentView(getLayoutId());
        bindViews();
        bindListeners();
        applyInitialStyle();
        applyStyles();
    }

    private void bindViews() {
        titleText = findViewById(com.jaltalor.platform.R.id.title);
        messageText = findViewById(com.jaltalor.platform.R.id.message);
        confirmButton = findViewById(R.id.btn_message_dlg);
        twoButtonLayout = findViewById(R.id.layout_two_btn);
        cancelButton = findViewById(R.id.vcancel);
        optionButton = findViewById(R.id.voption);

        vline1View = findViewById(R.id.vline1);
        vline2View = findViewById(R.id.vline2);
        splitView = findViewById(R.id.split);

        dialogLayout = findViewById(R.id.linearLayout1);
        // Clears any placeholder text from the layout, so nothing shows until setTitle and
        // setMessage run.
        titleText.setText("");
        messageText.setText("");
    }

    private void bindListeners() {
        // Confirm belongs to single-button mode. Cancel and option belong to the two-button row
        // and report through DialogButtonListener, where the option button maps to onConfirm.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmClickListener != null) {
                    confirmClickListener.onClick(v);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onCancel();
                }
            }
        });

        optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onConfirm();
                }
            }
        });
    }

    // Style 2 shows a bold message and a regular option button.
    private void applyInitialStyle() {
        switch (dlgStyle) {
            case 1:
                break;
            case 2:
                optionBold = false;
                messageBold = true;
                break;
            default:
                break;
        }
    }

    /**
     * Any value other than 1 restores the dialog_message drawable, and the confirm button
     * background is left alone. Because the call repaints every view from the fields, it also
     * resets colors and sizes set earlier through the text-and-color setters.
     */
    public void setBackgroundStyle(int dStyle) {
        switch (dStyle) {
            case 1:
                cancelBgResId = R.drawable.dlg_msg_bg;
                backgroundResId = R.drawable.dlg_msg_bg;
                optionBgResId = R.drawable.dlg_msg_bg;
                break;
            default:
                cancelBgResId = R.drawable.dialog_message;
                backgroundResId = R.drawable.dialog_message;
                optionBgResId = R.drawable.dialog_message;
                break;
        }
        applyStyles();
    }

    /**
     * Applies the drawable as both the window background and the root layout background, as
     * applyStyles does, without repainting the other views.
     */
    public void setDialogBackground(int bgResId) {
        backgroundResId = bgResId;
        getWindow().setBackgroundDrawableResource(backgroundResId);
        dialogLayout.setBackgroundResource(backgroundResId);
    }

    /**
     * Both IDs are stored, but only positive ones are applied now; a 0 leaves that button's
     * current background until applyStyles next runs.
     */
    public void setButtonBackgrounds(int cancelBg, int optionBg) {
        cancelBgResId = cancelBg;
        optionBgResId = optionBg;
        if (cancelBgResId > 0 && cancelButton != null) {
            cancelButton.setBackgroundResource(cancelBgResId);
        }
        if (optionBgResId > 0 && optionButton != null) {
            optionButton.setBackgroundResource(optionBgResId);
        }
    }

    private void applyStyles() {
        getWindow().setBackgroundDrawableResource(backgroundResId);
        dialogLayout.setBackgroundResource(backgroundResId);

        titleText.setTextColor(resources.getColor(titleColor));
        // Sizes are resolved to pixels and set with COMPLEX_UNIT_PX, so the dimension's own
        // density scaling is applied only once.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleTextSize));
        TextPaint titlePaint = titleText.getPaint();
        // Fake bold thickens the strokes of whatever typeface the view already uses.
        titlePaint.setFakeBoldText(titleBold);

        messageText.setTextColor(resources.getColor(messageColor));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(messageTextSize));
        TextPaint messagePaint = messageText.getPaint();
        messagePaint.setFakeBoldText(messageBold);

        confirmButton.setTextColor(resources.getColor(confirmColor));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(confirmTextSize));
        TextPaint confirmPaint = confirmButton.getPaint();
        confirmPaint.setFakeBoldText(confirmBold);
        confirmButton.setBackgroundResource(confirmBgResId);

        cancelButton.setTextColor(resources.getColor(cancelColor));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(cancelTextSize));
        TextPaint cancelPaint = cancelButton.getPaint();
        cancelPaint.setFakeBoldText(cancelBold);
        cancelButton.setBackgroundResource(cancelBgResId);

        optionButton.setTextColor(resources.getColor(optionColor));
        optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(optionTextSize));
        TextPaint optionPaint = optionButton.getPaint();
        optionPaint.setFakeBoldText(optionBold);
        optionButton.setBackgroundResource(optionBgResId);
    }

    /**
     * An empty title is set to GONE, so the layout closes the gap it leaves.
     */
    public void setTitle(String title) {
        if (StringUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);

        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }
    }

    public void setTitleMultiLine() {
        titleText.setSingleLine(false);
    }

    /**
     * An empty message is set to INVISIBLE instead, so it still takes its space and the dialog
     * keeps its height.
     */
    public void setMessage(String message) {
        if (StringUtils.isEmpty(message)) {
            messageText.setVisibility(View.INVISIBLE);
        } else {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        }
    }

    public void setMessageGravity(int gravity) {
        if (messageText != null) {
            messageText.setGravity(gravity);
        }
    }

    public void setMessageColor(int color) {
        messageText.setTextColor(color);
    }

    /**
     * An empty label is ignored, keeping the text from the layout.
     */
    public void setConfirmText(String message) {
        if (confirmButton == null || StringUtils.isEmpty(message))
            return;
        confirmButton.setText(message);
    }

    /**
     * Unlike the cancel and option setters, an empty label here skips the color as well and keeps
     * the button visible.
     */
    public void setConfirmTextAndColor(String message, int color) {
        if (confirmButton == null || StringUtils.isEmpty(message))
            return;
        confirmButton.setText(message);
        confirmButton.setTextColor(color);
    }

    public void setConfirmClickListener(View.OnClickListener clickListener) {
        this.confirmClickListener = clickListener;
    }

    public void setButtonListener(DialogButtonListener listener) {
        this.buttonListener = listener;
    }

    public void setCancelText(String message) {
        cancelButton.setText(message);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike. Either one hides the cancel button, which lets a
     * two-button dialog show only the option button.
     */
    public void setCancelTextAndColor(String message, int color) {
        if (TextUtils.isEmpty(message)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(message);
            cancelButton.setTextColor(color);
        }
    }

    public void setOptionText(String message) {
        if (TextUtils.isEmpty(message)) {
            optionButton.setVisibility(View.GONE);
        } else {
            optionButton.setText(message);
        }
    }

    public void setOptionTextAndColor(String message, int color) {
        if (TextUtils.isEmpty(message)) {
            optionButton.setVisibility(View.GONE);
        } else {
            optionButton.setText(message);
            optionButton.setTextColor(color);
        }
    }

    /**
     * size is a dimension resource ID, resolved to pixels in the same way as the styles above.
     */
    public void setCancelTextSize(String message, int size) {
        cancelButton.setText(message);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(size));
    }

    @SuppressLint("ResourceAsColor")
    public void setOptionTextStyle(String message, int color, int fontSize) {
        optionButton.setText(message);
        optionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(fontSize));
        optionButton.setTextColor(color);
    }

    /**
     * Switches between the two-button row and the single confirm button; exactly one of them is
     * visible after the call.
     */
    public void setTwoButtonMode(boolean isTwoBtn) {
        if (isTwoBtn) {
            twoButtonLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
        } else {
            twoButtonLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }

    }

    private int getLayoutId() {
        return R.layout.message_dialog_layout;
    }

    /**
     * Callbacks for the two-button row; onConfirm is fired by the option button.
     */
    public interface DialogButtonListener {
        void onCancel();

        void onConfirm();
    }
}
