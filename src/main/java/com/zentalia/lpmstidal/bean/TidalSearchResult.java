package com.zentalia.lpmstidal.bean;

/**
 * TIDAL's search answer: one page each of the artists, albums, playlists and tracks that match.
 */
public class TidalSearchResult {
    public TidalPlayList artists;
    public TidalPlayList albums;
    public TidalPlayList playlists;
    public TidalPlayList tracks;
}
