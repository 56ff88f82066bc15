/*
 * Holds a search's track results on top of BaseTrackAdapter, exposing them through getList and
 * setList.
 */
package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.model.rhapsody.RhapsodyTrack;

import java.util.List;

/**
 * The tracks section of the Napster search page.
 */
public class RhapsodyTrackAdapter extends BaseTrackAdapter {

    public RhapsodyTrackAdapter(Fragment fragment) {
    }

    public List<RhapsodyTrack> getList() {
        return items;
    }

    public void setList(List<RhapsodyTrack> list) {
        replaceItems(list);
    }
}
