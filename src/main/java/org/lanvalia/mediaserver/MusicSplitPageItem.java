package org.lanvalia.mediaserver;

/**
 * The conditions of one paged song query ({@link LocalMusicQuery#queryMusicSplitPage}): what the
 * songs are listed by (classify: 0 artist, 1 album, 2 title or id list, 3 genre), the page the
 * caller has reached and the page size, and an optional search key that is applied only when
 * shouldExecuteSearchKey is set.
 */
public class MusicSplitPageItem {
    /** Whether the listing is split into pages. */
    public boolean splitPage;
    /** Rows in a page. */
    public int pageSize;
    /** The page reached, counted from 1; callers move it on after each load. */
    public int page;
    /** 0 artist, 1 album, 2 title (or id list), 3 genre. */
    public int classify;
    /** The artist, album or id list the query is limited to. */
    public String searchKey;
    /** When false the search key is ignored and every row is read. */
    public boolean shouldExecuteSearchKey;

    public MusicSplitPageItem(boolean splitPage, int pageSize, int page, int classify) {
        this(splitPage, pageSize, page, classify, null, false);
    }

    public MusicSplitPageItem(boolean splitPage, int pageSize, int page, int classify,
                              String searchKey, boolean shouldExecuteSearchKey) {
        this.splitPage = splitPage;
        this.pageSize = pageSize;
        this.page = page;
        this.classify = classify;
        this.searchKey = searchKey;
        this.shouldExecuteSearchKey = shouldExecuteSearchKey;
    }
}
