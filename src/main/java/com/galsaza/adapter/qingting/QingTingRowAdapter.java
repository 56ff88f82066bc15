package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the radio lists shown in an item_qingting_row (title, subtitle, "more" button) share: their
 * entries and the row; subclasses fill a row for an entry and wire its taps.
 */
public abstract class QingTingRowAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected List<T> items = new ArrayList<T>();

    protected QingTingRowAdapter(Context context) {
        this.context = context;
    }

    /** Shows these entries from now on; null shows none. */
    protected void replaceItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qingting_row, parent, false);
        }
        bind(convertView, items.get(position), position);
        return convertView;
    }

    /** Sets the row's title and subtitle. */
    protected static void setTexts(View row, String title, String subtitle) {
        ((TextView) row.findViewById(R.id.qingting_row_title)).setText(title);
        ((TextView) row.findViewById(R.id.qingting_row_subtitle)).setText(subtitle);
    }

    /** Fills the row for the entry at position and wires its taps. */
    protected abstract void bind(View row, T item, int position);
}
