/*
 * Shows a category's podcasts in the shared iHeartRadio row, each with its title, description and
 * cover.
 */
package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.PodcastInfo;

import java.util.List;

/**
 * The podcasts of a podcast category.
 */
public class PodcastListAdapter extends IHeartRadioBaseAdapter<PodcastInfo> {

    public PodcastListAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    /**
     * Forwards to setItems, which replaces the list and redraws; null shows no rows.
     */
    public void setData(List<PodcastInfo> items) {
        setItems(items);
    }

    @Override
    protected String getTitle(PodcastInfo item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(PodcastInfo item) {
        return item.description;
    }

    @Override
    protected String getImageUrl(PodcastInfo item) {
        return item.imageUrl;
    }
}
