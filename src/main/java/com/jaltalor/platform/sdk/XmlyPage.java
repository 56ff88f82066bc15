package com.jaltalor.platform.sdk;

import com.jaltalor.platform.JaltalorPlatform;

/**
 * One page of an album's track list. loadNextPage fetches the following page and hands it to the
 * same receiver as this one.
 */
public class XmlyPage {
    private final AlbumCore albumCore;
    private final XmlyResource.AlbumDetailPage receiver;
    private final int currentPage;
    private final int totalPage;
    private final int totalCount;

    public XmlyPage(AlbumCore albumCore, XmlyResource.AlbumDetailPage receiver, int currentPage, int totalPage, int totalCount) {
        this.albumCore = albumCore;
        this.receiver = receiver;
        this.currentPage = currentPage;
        this.totalPage = totalPage;
        this.totalCount = totalCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Does nothing on the last page.
     */
    public void loadNextPage() {
        if (currentPage >= totalPage) {
            return;
        }
        JaltalorPlatform.queryAlbumPage(albumCore, currentPage + 1, receiver);
    }
}
