/*
 * Supplies the shared Napster adapter with each playlist's name, section and an image URL built
 * from its id.
 */
package com.galsaza.adapter.rhapsody;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.Playlist;

import java.util.List;

/**
 * Napster playlists (the user's, or a tag's), each with its picture, name and section letter.
 */
public class PlaylistAdapter extends RhapsodyItemAdapter<Playlist> {

    /**
     * Fills the list at construction, unlike the fragment constructor, which starts empty until
     * setPlaylists.
     */
    public PlaylistAdapter(Activity activity, List<Playlist> playlists) {
        replaceItems(playlists);
    }

    public PlaylistAdapter(Fragment fragment) {
    }

    public void setPlaylists(List<Playlist> playlists) {
        replaceItems(playlists);
    }

    @Override
    protected String titleOf(Playlist playlist) {
        return playlist.name;
    }

    @Override
    protected String subtitleOf(Playlist playlist) {
        return playlist.getSection();
    }

    @Override
    protected String imageOf(Playlist playlist) {
        // RhapsodyUrls builds the URL from the "playlists" kind and the playlist id.
        return RhapsodyUrls.imageUrl("playlists", playlist.id);
    }
}
