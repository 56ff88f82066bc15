/*
 * Shows the "Perfect For" activities in the shared iHeartRadio row, with a title and a cover image
 * for each.
 */
package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.IHeartRadioPerfectItem;

import java.util.List;

/**
 * The "Perfect For" activities, as a grid.
 */
public class PerfectForAdapter extends IHeartRadioBaseAdapter<IHeartRadioPerfectItem> {

    public PerfectForAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    @Override
    protected String getTitle(IHeartRadioPerfectItem item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(IHeartRadioPerfectItem item) {
        // An empty string makes the base row hide the subtitle line.
        return "";
    }

    @Override
    protected String getImageUrl(IHeartRadioPerfectItem item) {
        return item.imageUrl;
    }
}
