package com.zentalia.amazonmusic_library.bean;

/**
 * One search of Amazon Music: its words, when it was made and what was searched for.
 */
public class PrimeMusicSearchHistoryItem {
    public String searchKey;
    public long searchDate;
    public String searchType;
}
