package com.galsaza.model.qobuz.purchases;

import com.galsaza.model.qobuz.QobuzTrackBase;

/**
 * A track the user bought.
 */
public class QobuzPurchasesTrackItem extends QobuzTrackBase {
}
