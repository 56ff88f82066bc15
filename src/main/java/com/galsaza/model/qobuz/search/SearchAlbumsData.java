package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the albums a search found, and how many it found in all.
 */
public class SearchAlbumsData extends QobuzBaseItem {
    public int total = 0;
    public List<SearchAlbumsItem> mAlbumItemsList = new ArrayList<SearchAlbumsItem>();
}
