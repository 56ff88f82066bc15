package com.galsaza.adapter.rhapsody;

import android.view.View;
import android.view.ViewGroup;

import com.galsaza.model.rhapsody.RhapsodyCategory;

import java.util.List;

/**
 * The child tags of a Napster tag as a grid of names; a tapped tag is handed to the listener
 * with the list. The tag at the featured index (the odd last one) is left out of the grid, as the
 * page shows it as a row of its own.
 */
public class TagGridAdapter extends RhapsodyItemAdapter<RhapsodyCategory> {

    /** Told which tag was tapped. */
    public interface Listener {
        void onTagClicked(int index, List<RhapsodyCategory> tags);
    }

    private final int featuredIndex;
    private Listener listener;

    public TagGridAdapter(List<RhapsodyCategory> tags, int featuredIndex) {
        this.featuredIndex = featuredIndex;
        viewType = TYPE_COMPACT;
        showSubtitle = false;
        replaceItems(tags);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return featuredIndex >= 0 && featuredIndex < items.size() ? items.size() - 1 : items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = super.getView(position, convertView, parent);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTagClicked(position, items);
                }
            }
        });
        return cell;
    }

    @Override
    protected String titleOf(RhapsodyCategory tag) {
        return tag.name;
    }

    @Override
    protected String subtitleOf(RhapsodyCategory tag) {
        return "";
    }

    @Override
    protected String imageOf(RhapsodyCategory tag) {
        return null;
    }
}
