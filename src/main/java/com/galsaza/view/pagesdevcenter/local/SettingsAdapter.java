/*
 * Turns a list of SettingActItem into plain TextView rows, joining title, description and a
 * trailing arrow into one string per row. setItems replaces the list as a whole. Each row's click
 * handler reports its position and item to the OnSettingClickListener set at the moment of the
 * tap.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the local settings page: "title   description", with "›" when the row opens a
 * further page. A tap on a row is handed to the listener with its position and item.
 */
public class SettingsAdapter extends BaseAdapter {

    /** Told which row was tapped. */
    public interface OnSettingClickListener {
        void onSettingItemClicked(int pos, SettingActItem item);
    }

    private final Context context;
    private List<SettingActItem> items = new ArrayList<>();
    private OnSettingClickListener listener;

    public SettingsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<SettingActItem> items) {
        // A null list becomes an empty one, so getCount and getView never meet null. The caller's
        // list object itself is kept, so changes the caller makes later appear after the next
        // notify.
        this.items = items != null ? items : new ArrayList<SettingActItem>();
        notifyDataSetChanged();
    }

    public void setOnSettingClickListener(OnSettingClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row;
        // A recycled view is reused only when it is a TextView. Padding and text size are set only
        // on new rows, because reused rows already carry them.
        if (convertView instanceof TextView) {
            row = (TextView) convertView;
        } else {
            row = new TextView(context);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        final SettingActItem item = items.get(position);
        // For example, title "Audio", description "On" and moreVisible true give "Audio   On  ›".
        // A null or empty description adds nothing, and a null title starts the text empty.
        StringBuilder sb = new StringBuilder(item.mTitle == null ? "" : item.mTitle);
        if (item.mDiscription != null && item.mDiscription.length() > 0) {
            sb.append("   ").append(item.mDiscription);
        }
        if (item.moreVisible) {
            sb.append("  \u203A");
        }
        row.setText(sb.toString());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at tap time, so a listener set after the rows were
                // drawn still receives taps. While none is set, taps are ignored.
                if (listener != null) {
                    listener.onSettingItemClicked(position, item);
                }
            }
        });
        return row;
    }
}
