/*
 * Lists My Music entries by title alone in the compact layout of the shared Napster adapter.
 */
package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.MyMusicItem;

import java.util.List;

/**
 * The entries of the Napster "My Music" page (tracks, albums, artists, stations, playlists...).
 */
public class MyMusicAdapter extends RhapsodyItemAdapter<MyMusicItem> {

    public MyMusicAdapter() {
        viewType = TYPE_COMPACT;
        // subtitleOf and imageOf supply nothing either: an empty string and null.
        showSubtitle = false;
    }

    public void setItems(List<MyMusicItem> items) {
        replaceItems(items);
    }

    @Override
    protected String titleOf(MyMusicItem item) {
        return item.title;
    }

    @Override
    protected String subtitleOf(MyMusicItem item) {
        return "";
    }

    @Override
    protected String imageOf(MyMusicItem item) {
        return null;
    }
}
