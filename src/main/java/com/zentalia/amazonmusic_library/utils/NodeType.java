package com.zentalia.amazonmusic_library.utils;

/**
 * What a node of an Amazon Music page is, and so how its page is shown: a list of nodes, a set or
 * list of songs, a station, a single last node, search results of each kind and links to more.
 */
public enum NodeType {
    ListNode,
    SongSet,
    SongList,
    SongStation,
    Songs,
    LastNode,
    library_tracks_search,
    catalog_tracks_search,
    stations_search,
    stations_seemore,
    tracks_see_more,
    see_more
}
