/*
 * An adapter of plain strings shown in compact rows, with no subtitle or image. A row is marked
 * when its text equals the name at the selected index.
 */
package com.galsaza.view.pagesmsccontent.rhapsody.adapter;

import android.app.Activity;

import com.galsaza.adapter.rhapsody.RhapsodyItemAdapter;

import java.util.List;

/**
 * A list of names (genres, sources, types) with the selected one marked.
 */
public class TypeListAdapter extends RhapsodyItemAdapter<String> {

    /**
     * -1 marks no row.
     */
    private int selected = -1;

    public TypeListAdapter(Activity activity) {
        viewType = TYPE_COMPACT;
        showSubtitle = false;
    }

    public void setNames(List<String> names) {
        replaceItems(names);
    }

    public void setSelected(int index) {
        this.selected = index;
        notifyDataSetChanged();
    }

    @Override
    protected boolean isMarked(String name) {
        // Rows are compared by text, so duplicate names are all marked when one of them is
        // selected. An index out of range marks nothing.
        return selected >= 0 && selected < items.size() && items.get(selected).equals(name);
    }

    @Override
    protected String titleOf(String name) {
        return name;
    }

    @Override
    protected String subtitleOf(String name) {
        return "";
    }

    @Override
    protected String imageOf(String name) {
        return null;
    }
}
