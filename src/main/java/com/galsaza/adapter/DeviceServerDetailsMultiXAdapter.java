/*
 * Builds rows in code for the media server entries held in the inherited ArrayAdapter list. Each
 * row shows the entry's text; track rows also get a "more" button, and both kinds of tap hand
 * their listener the bound position and entry.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.model.ContentItem;

import config.ThemeColors;

/**
 * Media server entries with a "more" button on each track row; a row tap and a "more" tap each tell
 * their listener the position and the entry.
 */
public class DeviceServerDetailsMultiXAdapter extends DeviceServerDetailsAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position, ContentItem item);
    }

    public interface OnMoreClickListener {
        void onMoreClick(int position, ContentItem item);
    }

    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public DeviceServerDetailsMultiXAdapter(Context context, int resource) {
        // The resource is passed to ArrayAdapter, but getView here builds its own rows and does
        // not inflate it.
        super(context, resource);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContentItem item = getItem(position);
        // A new row is built on every call and convertView is ignored.
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(getContext());
        // The row text is the entry's toString.
        title.setText(String.valueOf(item));
        title.setTextColor(ThemeColors.colorOverlay);
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Only entries that are not containers get the button; containers respond to the row tap
        // alone.
        if (!item.isContainer()) {
            Button more = new Button(getContext());
            more.setText("More");
            // Kept unfocusable so the button does not take focus away from its row in the list.
            more.setFocusable(false);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreClickListener != null)
                        moreClickListener.onMoreClick(position, item);
                }
            });
            row.addView(more);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set a row tap does nothing.
                if (itemClickListener != null)
                    itemClickListener.onItemClick(position, item);
            }
        });
        return row;
    }
}
