package com.galsaza.model.qobuz.artist;

import com.galsaza.model.qobuz.QobuzAlbumBase;

/**
 * An album of an artist's discography.
 */
public class ArtistAlbumTracks extends QobuzAlbumBase {
}
