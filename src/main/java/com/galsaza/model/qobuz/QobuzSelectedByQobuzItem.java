package com.galsaza.model.qobuz;

/**
 * An album that Qobuz editors picked.
 */
public class QobuzSelectedByQobuzItem extends QobuzAlbumBase {
}
