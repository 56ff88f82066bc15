/*
 * Shows playlist search results as rows with name, picture and track count; callers read and
 * replace the list through getList and setList, which keep the given list rather than a copy.
 */
package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.Playlist;

import java.util.List;

/**
 * The playlists section of the Napster search page.
 */
public class RhapsodyPlaylistAdapter extends RhapsodyItemAdapter<Playlist> {

    public RhapsodyPlaylistAdapter(Fragment fragment) {
    }

    public List<Playlist> getList() {
        return items;
    }

    public void setList(List<Playlist> list) {
        replaceItems(list);
    }

    @Override
    protected String titleOf(Playlist playlist) {
        return playlist.name;
    }

    @Override
    protected String subtitleOf(Playlist playlist) {
        // A count of 0 or less leaves the subtitle empty; 12 shows as "12".
        return playlist.trackCount > 0 ? String.valueOf(playlist.trackCount) : "";
    }

    @Override
    protected String imageOf(Playlist playlist) {
        return RhapsodyUrls.imageUrl("playlists", playlist.id);
    }
}
