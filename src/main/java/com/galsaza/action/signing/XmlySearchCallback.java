package com.galsaza.action.signing;

import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;

import java.util.List;

/**
 * Receives one page from {@link XmlySearchApi}: the page's paging information and its items
 * (albums, announcers or tracks).
 */
public interface XmlySearchCallback {
    void onSuccess(XmlyNewAlbumListItem page, List<XmlyNewBaseItem> items);

    void onFailure(Throwable error);
}
