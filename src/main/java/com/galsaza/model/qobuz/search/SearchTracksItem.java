package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzTrackBase;

/**
 * A track found by search or kept in the favourites. local_type 1 marks a section header row
 * (its title is the header text) and 2 a "see all" row of the search list; -1 is a track.
 */
public class SearchTracksItem extends QobuzTrackBase {
    public int local_type = -1;
}
