package com.jaltalor.platform.sdk;

import java.util.List;

/**
 * Callbacks through which the platform hands on what it fetched from the service.
 */
public interface XmlyResource {

    /**
     * Receives the pages of an album's track list: the album, the tracks of one page and the page
     * itself (which can load the next one). Called on the main thread.
     */
    interface AlbumDetailPage {
        void onPageSuccess(XmlyAlbum album, List<XmlyTrack> tracks, XmlyPage xmlyPage);

        void onPageFailure(Exception e);
    }
}
