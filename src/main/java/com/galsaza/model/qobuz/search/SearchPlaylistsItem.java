package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzPlaylistItem;

/**
 * A playlist found by search. local_type 1 marks a section header row (its title is the header
 * text) and 2 a "see all" row of the search list; -1 is a playlist.
 */
public class SearchPlaylistsItem extends QobuzPlaylistItem {
    public String title = "";
    public int local_type = -1;

    /**
     * The playlist in the form the playlist detail page takes, which it already has.
     */
    public QobuzPlaylistItem covert(SearchPlaylistsItem item) {
        return item;
    }
}
