package com.galsaza.model.qobuz;

/**
 * An album that the press picked.
 */
public class QobuzSelectedByTheMediaItem extends QobuzAlbumBase {
}
