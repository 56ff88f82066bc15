package com.zentalia.lpmstidal.bean;

import java.util.List;

/**
 * The ids of everything in the user's TIDAL favourites, by kind, as the favourites-ids request
 * answers them.
 */
public class TidalFavoritesIds {
    private List<String> ARTIST;
    private List<String> ALBUM;
    private List<String> PLAYLIST;
    private List<String> TRACK;
    private List<String> VIDEO;

    public List<String> getARTIST() {
        return ARTIST;
    }

    public List<String> getALBUM() {
        return ALBUM;
    }

    public List<String> getPLAYLIST() {
        return PLAYLIST;
    }

    public List<String> getTRACK() {
        return TRACK;
    }

    public List<String> getVIDEO() {
        return VIDEO;
    }
}
