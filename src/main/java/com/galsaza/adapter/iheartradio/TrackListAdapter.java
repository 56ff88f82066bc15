/*
 * Feeds a podcast's episodes to the iHeartRadio base adapter. setTracks passes the list on through
 * setItems, and each row reads its title, subtitle and image URL from the episode's title, artist
 * and imageUrl fields.
 */
package com.galsaza.adapter.iheartradio;

import com.galsaza.model.newiheartradio.model.IHeartRadioTrack;

import java.util.List;

/**
 * The episodes of a podcast.
 */
public class TrackListAdapter extends IHeartRadioBaseAdapter<IHeartRadioTrack> {

    public TrackListAdapter() {
        super(null);
    }

    public void setTracks(List<IHeartRadioTrack> tracks) {
        setItems(tracks);
    }

    @Override
    protected String getTitle(IHeartRadioTrack item) {
        return item.title;
    }

    @Override
    protected String getSubtitle(IHeartRadioTrack item) {
        return item.artist;
    }

    @Override
    protected String getImageUrl(IHeartRadioTrack item) {
        return item.imageUrl;
    }
}
