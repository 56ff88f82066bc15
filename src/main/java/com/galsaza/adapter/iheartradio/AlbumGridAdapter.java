package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.IHeartRadioItem;

import java.util.List;

/**
 * The live stations of a live radio category, as a grid.
 */
public class AlbumGridAdapter extends IHeartRadioBaseAdapter<IHeartRadioItem> {

    public AlbumGridAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    /** In edit mode the stations show their "more" button even in the alarm chooser. */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            setAlarmMode(false);
        }
    }

    @Override
    protected String getTitle(IHeartRadioItem item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(IHeartRadioItem item) {
        return item.description;
    }

    @Override
    protected String getImageUrl(IHeartRadioItem item) {
        return item.imageUrl;
    }
}
