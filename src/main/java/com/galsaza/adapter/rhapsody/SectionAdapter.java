package com.galsaza.adapter.rhapsody;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galsaza.app.WAApplication;
import com.zalsabex.SkinStrings;

import java.util.Arrays;

/**
 * The four tiles of a Napster genre page (new releases, featured, popular, stations), each with
 * the picture of its first item once loaded; a tapped tile's index is handed to the listener.
 */
public class SectionAdapter extends RhapsodyItemAdapter<String> {

    /** Told which tile was tapped. */
    public interface Listener {
        void onSectionClicked(int index);
    }

    private final String[] imageUrls = new String[4];
    private Listener listener;

    public SectionAdapter(Fragment fragment) {
        viewType = TYPE_GRID;
        showSubtitle = false;
        replaceItems(Arrays.asList(
                SkinStrings.getString(WAApplication.instance, 0, "napster_New_Releases"),
                SkinStrings.getString(WAApplication.instance, 0, "napster_Featured"),
                SkinStrings.getString(WAApplication.instance, 0, "napster_Popular"),
                SkinStrings.getString(WAApplication.instance, 0, "napster_Stations")));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Sets the tile's picture. */
    public void setImageUrl(int index, String url) {
        imageUrls[index] = url;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View tile = super.getView(position, convertView, parent);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSectionClicked(position);
                }
            }
        });
        return tile;
    }

    @Override
    protected String titleOf(String title) {
        return title;
    }

    @Override
    protected String subtitleOf(String title) {
        return "";
    }

    @Override
    protected String imageOf(String title) {
        return imageUrls[items.indexOf(title)];
    }
}
