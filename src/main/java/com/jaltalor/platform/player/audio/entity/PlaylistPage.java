package com.jaltalor.platform.player.audio.entity;

/**
 * Where the player's list stands in a paged source: the page loaded last and how many there are.
 */
public class PlaylistPage {
    private int currentPage;
    private int totalPage;
    private int pageSize;

    public PlaylistPage(int currentPage, int totalPage, int pageSize) {
        this.currentPage = currentPage;
        this.totalPage = totalPage;
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getPageSize() {
        return pageSize;
    }
}
