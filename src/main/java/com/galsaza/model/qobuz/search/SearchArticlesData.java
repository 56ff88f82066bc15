package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the articles a search found, and how many it found in all.
 */
public class SearchArticlesData extends QobuzBaseItem {
    public int total = 0;
    public List<QobuzBaseItem> mArticlesItemList = new ArrayList<QobuzBaseItem>();
}
