/*
 * Shows an artist's similar artists as rows with name and picture. All four groups are joined into
 * one list in group order, and a tapped row passes its artist to the listener.
 */
package com.galsaza.adapter.rhapsody;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyArtist2;

import java.util.ArrayList;
import java.util.List;

/**
 * An artist's similar artists (all four groups, in order); a tapped row is handed to the
 * listener.
 */
public class SimilarArtistAdapter extends RhapsodyItemAdapter<RhapsodyArtist> {

    /** Told which similar artist was tapped. */
    public interface SimilarArtistClickListener {
        void onArtistClick(RhapsodyArtist artist);
    }

    private SimilarArtistClickListener listener;

    public SimilarArtistAdapter(Fragment fragment, RhapsodyArtist2 similar) {
        showSubtitle = false;
        List<RhapsodyArtist> artists = new ArrayList<>();
        // Group order decides row order: every artist of the first group comes before any of the
        // second, and so on. Duplicates across groups are kept as separate rows.
        artists.addAll(similar.firstGroup);
        artists.addAll(similar.secondGroup);
        artists.addAll(similar.thirdGroup);
        artists.addAll(similar.fourthGroup);
        replaceItems(artists);
    }

    public void setOnArtistClickListener(SimilarArtistClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // The click listener is set on every bind, so a recycled row reports its current position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The artist is looked up when the tap happens, not when the row was bound.
                    // With no listener set, taps are ignored.
                    listener.onArtistClick(getItem(position));
                }
            }
        });
        return row;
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
