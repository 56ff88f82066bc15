/*
 * A BaseAdapter over a list of T in which each row is a plain TextView built in code. Subclasses
 * supply the row text and tick state, and getView joins them by appending a check mark.
 * replaceData swaps the list and refreshes the views.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the alarm pages' lists: one text row per item, with a tick at its end when the item is
 * ticked. Subclasses say what a row shows.
 */
abstract class TickListAdapter<T> extends BaseAdapter {
    protected final Context context;
    /**
     * This list is never null, because replaceData substitutes an empty list. The caller's list is
     * held as given, not copied.
     */
    protected List<T> data = new ArrayList<>();

    TickListAdapter(Context context) {
        this.context = context;
    }

    /** The row's text. */
    protected abstract String textOf(int position, T item);

    /** Whether the row shows the tick. */
    protected abstract boolean isTicked(T item);

    protected void replaceData(List<T> items) {
        this.data = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row;
        // Only TextViews are reused. Any other convertView is ignored, and a new row is built with
        // 16dp padding and 16sp text.
        if (convertView instanceof TextView) {
            row = (TextView) convertView;
        } else {
            row = new TextView(context);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    context.getResources().getDisplayMetrics());
            row.setPadding(pad, pad, pad, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        T item = data.get(position);
        String text = textOf(position, item);
        // Null text shows as empty. A ticked row gets two spaces and a check mark appended.
        row.setText((text == null ? "" : text) + (isTicked(item) ? "  \u2713" : ""));
        return row;
    }
}
