package com.galsaza.model.qobuz.purchases;

import com.galsaza.model.qobuz.QobuzBaseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user bought: albums (QobuzPurchasesAlbumItem) and single tracks
 * (QobuzPurchasesTrackItem).
 */
public class QobuzPurchasesItem extends QobuzBaseItem {
    public List<QobuzBaseItem> mPurchasesAlbumList = new ArrayList<QobuzBaseItem>();
    public List<QobuzBaseItem> mPurchasesTrackList = new ArrayList<QobuzBaseItem>();
}
