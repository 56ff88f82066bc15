package com.galsaza.model.qobuz;

/**
 * An album of the Qobuz streaming charts.
 */
public class QobuzStreamingChartsItem extends QobuzAlbumBase {
}
