package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What every Qobuz adapter shares: its entries, how many of them it shows, the layout of one cell,
 * and the bind step that fills a cell for an entry.
 */
public abstract class QobuzItemsAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final int layoutId;
    private List<T> items = new ArrayList<T>();
    private int displayCount = 0;

    QobuzItemsAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /** Shows these entries from now on; null shows none. */
    protected void replaceItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
    }

    /** Shows at most displayCount entries; 0 shows all. */
    protected void limitCount(int displayCount) {
        this.displayCount = displayCount;
    }

    @Override
    public int getCount() {
        return displayCount > 0 ? Math.min(displayCount, items.size()) : items.size();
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
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        bind(convertView, items.get(position), position);
        return convertView;
    }

    /** Fills the cell for the entry at position. */
    protected abstract void bind(View cell, T item, int position);
}
