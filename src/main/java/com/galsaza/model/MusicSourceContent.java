package com.galsaza.model;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.List;

/**
 * A music source (a list's name, search URL and so on) together with its tracks, as an alarm
 * carries it until the alarm's play queue is built.
 */
public class MusicSourceContent {
    public SourceItemBase source;
    public List<AlbumInfo> items;

    public MusicSourceContent(SourceItemBase source, List<AlbumInfo> items) {
        this.source = source;
        this.items = items;
    }
}
