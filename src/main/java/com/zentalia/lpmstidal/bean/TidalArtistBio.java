package com.zentalia.lpmstidal.bean;

/**
 * An artist's biography as TIDAL answers it: the text (with TIDAL's own link markup), its source
 * and when it was last updated.
 */
public class TidalArtistBio {
    private String source;
    private String lastUpdated;
    private String text;

    public String getSource() {
        return source;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getText() {
        return text;
    }
}
