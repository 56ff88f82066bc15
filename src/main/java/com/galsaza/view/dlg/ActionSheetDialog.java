/*
 * Wraps a Dialog that shows a full-width sheet at the bottom of the window: an optional title, the
 * added items, then a cancel button. builder() creates the dialog and every view, so the setters,
 * addSheetItem, show, dismiss and isShowing all depend on it having run first. The setters return
 * this for chaining. A tap on an item or on cancel first dismisses the sheet, then tells its
 * listener, and each item reports the index it was given when added.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

/**
 * Sheet of choices shown at the bottom of the screen, with a cancel entry at the end. Set up in a
 * chain: new ActionSheetDialog(ctx).builder().setCancelable(..)...; then addSheetItem and show.
 */
public class ActionSheetDialog {

    /**
     * Told the index of the chosen item, counted from 0 in the order they were added.
     */
    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public interface OnCancelClickListener {
        void onCancel();
    }

    /**
     * Kept so builder and addSheetItem can create views later.
     */
    private final Context context;
    private Dialog dialog;
    private TextView titleView;
    private LinearLayout itemBox;
    private Button cancelButton;
    private OnCancelClickListener cancelListener;
    /**
     * The next item index; it grows by one per added item.
     */
    private int itemCount = 0;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog's views; call before the setters.
     */
    public ActionSheetDialog builder() {
        // Each call creates a fresh dialog and fresh views, replacing any earlier ones.
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        // Hidden until setTitle is given a non-empty title.
        titleView.setVisibility(View.GONE);
        itemBox = new LinearLayout(context);
        itemBox.setOrientation(LinearLayout.VERTICAL);
        cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the optional cancel listener runs.
                dialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onCancel();
            }
        });
        box.addView(titleView);
        box.addView(itemBox);
        box.addView(cancelButton);
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        // Bottom gravity and match-parent width turn the dialog window into a full-width sheet.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog setCancelTextColor(int color) {
        cancelButton.setTextColor(color);
        return this;
    }

    public ActionSheetDialog setTitleColor(int color) {
        titleView.setTextColor(color);
        return this;
    }

    public ActionSheetDialog setTitle(String title) {
        // Null is shown as empty text. Both null and "" hide the title.
        titleView.setText(title == null ? "" : title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelText(String text) {
        cancelButton.setText(text);
        return this;
    }

    public ActionSheetDialog setOnCancelClickListener(OnCancelClickListener listener) {
        this.cancelListener = listener;
        return this;
    }

    /**
     * Adds a choice; a tap closes the sheet and tells the listener this item's index.
     */
    public ActionSheetDialog addSheetItem(String text, int color, final OnSheetItemClickListener listener) {
        // The index is taken before the increment: the first item added gets 0, the second 1.
        final int index = itemCount++;
        Button item = new Button(context);
        item.setText(text);
        item.setTextColor(color);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null)
                    listener.onClick(index);
            }
        });
        // Items appear top to bottom in the order added, above the cancel button.
        itemBox.addView(item);
        return this;
    }

    public void show() {
        // Needs builder() to have run, or dialog is still null.
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
