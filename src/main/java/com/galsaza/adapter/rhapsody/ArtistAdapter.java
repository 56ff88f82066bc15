package com.galsaza.adapter.rhapsody;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyArtist;

import java.util.List;

/**
 * The artists of a Napster page (top artists, a genre's artists, similar artists, the user's library): picture and name.
 */
public class ArtistAdapter extends RhapsodyItemAdapter<RhapsodyArtist> {

    public ArtistAdapter(Fragment fragment) {
        showSubtitle = false;
    }

    public void setArtists(List<RhapsodyArtist> artists) {
        replaceItems(artists);
    }

    @Override
    protected String titleOf(RhapsodyArtist artist) {
        return artist.name;
    }

    @Override
    protected String subtitleOf(RhapsodyArtist artist) {
        return "";
    }

    @Override
    protected String imageOf(RhapsodyArtist artist) {
        return RhapsodyUrls.imageUrl("artists", artist.id);
    }
}
