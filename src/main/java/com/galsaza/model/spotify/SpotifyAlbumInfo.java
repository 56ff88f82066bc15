package com.galsaza.model.spotify;

import com.galsaza.model.AlbumInfo;

/**
 * The track a speaker plays from Spotify; its skiplimit tells whether seeking and skipping are
 * allowed.
 */
public class SpotifyAlbumInfo extends AlbumInfo {
}
