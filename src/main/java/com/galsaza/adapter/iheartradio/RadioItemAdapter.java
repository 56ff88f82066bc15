/*
 * Shows the artists or tracks of a custom radio in the shared iHeartRadio row, each with its name
 * and cover.
 */
package com.galsaza.adapter.iheartradio;

import androidx.fragment.app.Fragment;

import com.galsaza.model.newiheartradio.model.RadioItem2;

import java.util.List;

/**
 * The artists or tracks of a kind of custom radio.
 */
public class RadioItemAdapter extends IHeartRadioBaseAdapter<RadioItem2> {

    public RadioItemAdapter(Fragment fragment) {
        super(fragment.getActivity());
    }

    public void setData(List<RadioItem2> items) {
        setItems(items);
    }

    @Override
    protected String getTitle(RadioItem2 item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(RadioItem2 item) {
        // The base row hides the subtitle when the artist name is null or empty.
        return item.artistName;
    }

    @Override
    protected String getImageUrl(RadioItem2 item) {
        return item.imageUrl;
    }
}
