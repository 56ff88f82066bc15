package com.galsaza.model.qobuz.purchases;

import com.galsaza.model.qobuz.QobuzAlbumBase;

/**
 * An album the user bought.
 */
public class QobuzPurchasesAlbumItem extends QobuzAlbumBase {
}
