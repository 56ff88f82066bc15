/*
 * Shows a side menu of two compact, text-only entries whose labels come from SkinStrings, and
 * highlights the one equal to the selected text.
 */
package com.galsaza.adapter.rhapsody;

import com.galsaza.app.WAApplication;
import com.zalsabex.SkinStrings;

import java.util.Arrays;

/**
 * The entries of the Napster side menu ("My Music", "Featured"); the selected one is marked.
 */
public class RhapsodySlideMenuAdapter extends RhapsodyItemAdapter<String> {

    private String selectedItem = "";

    public RhapsodySlideMenuAdapter() {
        viewType = TYPE_COMPACT;
        showSubtitle = false;
        replaceItems(Arrays.asList(
                SkinStrings.getString(WAApplication.instance, 0, "napster_My_Music"),
                SkinStrings.getString(WAApplication.instance, 0, "napster_Featured")));
    }

    public void setSelectedItem(String item) {
        // Redraws the rows so the highlight moves to the new entry.
        this.selectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    protected boolean isMarked(String item) {
        // Matches by text, not identity. Passing null to setSelectedItem marks nothing, since
        // equals(null) is false.
        return item.equals(selectedItem);
    }

    @Override
    protected String titleOf(String item) {
        return item;
    }

    @Override
    protected String subtitleOf(String item) {
        return "";
    }

    @Override
    protected String imageOf(String item) {
        return null;
    }
}
