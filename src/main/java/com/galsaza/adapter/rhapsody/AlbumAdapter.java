package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyAlbum;

import java.util.List;

/**
 * The albums of the user's Napster library ("my music"): cover, album and artist. In member mode
 * the list is the user's own and names the release year instead of the artist when it has one.
 */
public class AlbumAdapter extends RhapsodyItemAdapter<RhapsodyAlbum> {

    private boolean memberMode = false;

    public AlbumAdapter(Fragment fragment) {
    }

    public void setAlbums(List<RhapsodyAlbum> albums) {
        replaceItems(albums);
    }

    public void setMemberMode(boolean memberMode) {
        this.memberMode = memberMode;
        notifyDataSetChanged();
    }

    @Override
    protected String titleOf(RhapsodyAlbum album) {
        return album.name;
    }

    @Override
    protected String subtitleOf(RhapsodyAlbum album) {
        if (memberMode && album.releaseDate > 0) {
            return new java.text.SimpleDateFormat("yyyy", java.util.Locale.US).format(new java.util.Date(album.releaseDate));
        }
        return album.artist == null ? "" : album.artist.name;
    }

    @Override
    protected String imageOf(RhapsodyAlbum album) {
        return RhapsodyUrls.imageUrl("albums", album.id);
    }
}
