/*
 * Shows categories as compact rows of names only, with no artwork or subtitle, and highlights the
 * one at the index given to the constructor.
 */
package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.RhapsodyCategory;

import java.util.List;

/**
 * Napster browse categories as a grid of names; the one at the selected index (-1 for none) is
 * marked.
 */
public class RhapsodyCategoryAdapter extends RhapsodyItemAdapter<RhapsodyCategory> {

    private final int selected;

    public RhapsodyCategoryAdapter(List<RhapsodyCategory> categories, int selected) {
        this.selected = selected;
        viewType = TYPE_COMPACT;
        showSubtitle = false;
        replaceItems(categories);
    }

    @Override
    protected boolean isMarked(RhapsodyCategory category) {
        // Compares by identity with the entry at the selected index. An index of -1, or one past
        // the end, marks nothing, and an equal but distinct object is not marked.
        return selected >= 0 && selected < items.size() && items.get(selected) == category;
    }

    @Override
    protected String titleOf(RhapsodyCategory category) {
        return category.name;
    }

    @Override
    protected String subtitleOf(RhapsodyCategory category) {
        return "";
    }

    @Override
    protected String imageOf(RhapsodyCategory category) {
        return null;
    }
}
