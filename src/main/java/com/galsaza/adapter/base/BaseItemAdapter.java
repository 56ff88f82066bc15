package com.galsaza.adapter.base;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the lists whose rows report a tap or a long press with the position and the whole list;
 * subclasses call itemClickListener and itemLongClickListener from their rows.
 */
public abstract class BaseItemAdapter extends BaseAdapter {

    public interface ItemClickListener<T> {
        void onItemClick(int position, List<T> list);
    }

    public interface ItemLongClickListener<T> {
        void onItemLongClick(int position, List<T> list);
    }

    protected ItemClickListener itemClickListener;
    protected ItemLongClickListener itemLongClickListener;

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }
}
