package com.galsaza.view.dlg;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the parts the app's plain dialogs share: a padded column on a white card, centred texts
 * and a row of two buttons of equal width.
 */
final class DialogLayouts {

    private DialogLayouts() {
    }

    /**
     * A vertical column with 16dp padding on the given background.
     */
    static LinearLayout column(Context context, int background) {
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(background);
        return box;
    }

    /**
     * A centred text in the given colour, added to the parent.
     */
    static TextView addText(LinearLayout parent, int color) {
        TextView text = new TextView(parent.getContext());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(color);
        parent.addView(text);
        return text;
    }

    /**
     * A title: centred, black, 18sp.
     */
    static TextView addTitle(LinearLayout parent) {
        TextView title = addText(parent, Color.BLACK);
        title.setTextSize(18);
        return title;
    }

    /**
     * Adds a row of two buttons sharing the width; returns { left, right }.
     */
    static Button[] addButtonRow(LinearLayout parent, String leftText, String rightText) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        Button left = new Button(context);
        left.setText(leftText);
        Button right = new Button(context);
        right.setText(rightText);
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        row.addView(left, half);
        row.addView(right, new LinearLayout.LayoutParams(half));
        parent.addView(row);
        return new Button[]{left, right};
    }
}
