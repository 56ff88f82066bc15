package com.galsaza.model.qobuz;

/**
 * An album of the Qobuz download charts.
 */
public class QobuzDownloadChartsItem extends QobuzAlbumBase {
}
