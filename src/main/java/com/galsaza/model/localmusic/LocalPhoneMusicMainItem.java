package com.galsaza.model.localmusic;

/**
 * The paging state of the folder listing of the phone's songs
 * ({@code LocalMusicQuery.queryLocalPhoneMusic}): whether it is paged, the page size and the page
 * reached, counted from 1.
 */
public class LocalPhoneMusicMainItem {
    public boolean splitPage;
    public int pageSize;
    public int currPage;

    public LocalPhoneMusicMainItem(boolean splitPage, int pageSize, int currPage) {
        this.splitPage = splitPage;
        this.pageSize = pageSize;
        this.currPage = currPage;
    }
}
