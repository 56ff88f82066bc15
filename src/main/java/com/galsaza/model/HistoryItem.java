package com.galsaza.model;

/**
 * One saved search: the keyword, when it was searched (ms since the epoch) and which page's
 * search it belongs to.
 */
public class HistoryItem {
    public String searchKey;
    public long searchDate;
    public String searchType;
}
