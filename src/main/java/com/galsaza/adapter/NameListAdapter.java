/*
 * Backs a list of candidate names where only one row is checked: selectItem rewrites selectionMap
 * so the chosen name maps to true, then redraws and reports the pick, and getView reads the same
 * map to draw each CheckedTextView. The map is keyed by name, so two rows with equal text share
 * one checked state. setItems and setSelectionMap do not redraw, so callers set them before the
 * list draws or call notifyDataSetChanged themselves.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names to give a speaker, one of them checked. selectItem checks one and unchecks the others,
 * unless the name is already used by another speaker (in renaming, the extra names): then the
 * listener hears onExists and nothing changes.
 */
public class NameListAdapter extends BaseAdapter {

    public interface NameSelectListener {
        void onSelected(int position, String name);

        void onExists(int position, String name);
    }

    private final Context context;
    private List<String> items = new ArrayList<String>();
    /**
     * Keyed by name rather than position; a name with no entry counts as unchecked.
     */
    private Map<String, Boolean> selectionMap = new HashMap<String, Boolean>();
    private List<String> extraItems = new ArrayList<String>();
    private boolean renameMode = false;
    private NameSelectListener selectListener;

    public NameListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does not call notifyDataSetChanged; getCount treats a null list as empty.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    public void setSelectionMap(Map<String, Boolean> map) {
        this.selectionMap = map;
    }

    public Map<String, Boolean> getSelectionMap() {
        return selectionMap;
    }

    /**
     * Names already taken by the other speakers.
     */
    public void setExtraItems(List<String> extraItems) {
        // A null list becomes an empty one, so selectItem can call contains without a null check.
        this.extraItems = extraItems == null ? new ArrayList<String>() : extraItems;
    }

    public void setRenameMode(boolean renameMode) {
        this.renameMode = renameMode;
    }

    public void setSelectListener(NameSelectListener listener) {
        this.selectListener = listener;
    }

    public void selectItem(int position) {
        String name = items.get(position);
        // The extra names block a pick only in rename mode; otherwise they can be chosen like any
        // other.
        if (renameMode && extraItems.contains(name)) {
            if (selectListener != null)
                selectListener.onExists(position, name);
            return;
        }
        // Clears every name now in items; keys left over from an earlier list keep their values.
        for (String key : items)
            selectionMap.put(key, false);
        // For example, with items [A, B, C] and B checked, selectItem(2) sets A and B to false and
        // C to true.
        selectionMap.put(name, true);
        notifyDataSetChanged();
        if (selectListener != null)
            selectListener.onSelected(position, name);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
        CheckedTextView row = convertView instanceof CheckedTextView ? (CheckedTextView) convertView
                : new CheckedTextView(context);
        // Converts 14 dp to pixels; density 2.0 gives 28, and 1.5 gives 21 after the cast
        // truncates.
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
        String name = items.get(position);
        row.setText(name);
        row.setTextColor(ThemeColors.colorSecondary);
        Boolean selected = selectionMap.get(name);
        row.setChecked(selected != null && selected);
        // Unchecked rows keep the drawable but make it fully transparent.
        row.getCheckMarkDrawable().setAlpha(row.isChecked() ? 255 : 0);
        return row;
    }
}
