package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the tracks a search found, and how many it found in all.
 */
public class SearchTracksData extends QobuzBaseItem {
    public int total = 0;
    public List<SearchTracksItem> mTracksItemList = new ArrayList<SearchTracksItem>();
}
