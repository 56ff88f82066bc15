package com.galsaza.model.qobuz.newrelease;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * An album's detail: the album and its tracks (NewReleaseDetailTracks entries).
 */
public class NewReleaseDetailItem extends QobuzBaseItem {
    public NewReleaseDetailAlbumInfoItem mAlbumInfoItem = new NewReleaseDetailAlbumInfoItem();
    public List<QobuzBaseItem> mTracksList = new ArrayList<QobuzBaseItem>();
}
