/*
 * Holds an album list and a source name; the constructor starts with an empty list and sets the
 * source name to "local".
 */
package com.galsaza.utils;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

public class AlbumSourceCache {
    private volatile List<AlbumInfo> albums;
    private String sourceName;

    public AlbumSourceCache() {
        this.albums = new ArrayList<AlbumInfo>();
        setSourceName("local");
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
}
