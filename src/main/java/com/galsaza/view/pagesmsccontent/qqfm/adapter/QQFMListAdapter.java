/*
 * A BaseAdapter that shows one line of text per entry in items. Subclasses fill items and supply
 * titleOf. getView reuses a recycled row or inflates item_qqfm_row, then sets its title from the
 * item at that position.
 */
package com.galsaza.view.pagesmsccontent.qqfm.adapter;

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
 * A one-line list of QQ FM entries; subclasses say what each row shows.
 */
public abstract class QQFMListAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected List<T> items = new ArrayList<T>();

    protected QQFMListAdapter(Context context) {
        this.context = context;
    }

    /** The text of the row of item. */
    protected abstract String titleOf(T item);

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
        // The position doubles as the row id, so ids are not stable when items change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only a new one is inflated.
        if (convertView == null) {
            // Passing parent with false gives the row its layout parameters without attaching it,
            // which ListView does itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qqfm_row, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.qqfm_row_title);
        title.setText(titleOf(items.get(position)));
        return convertView;
    }
}
