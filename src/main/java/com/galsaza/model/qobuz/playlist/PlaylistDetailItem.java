package com.galsaza.model.qobuz.playlist;

import com.galsaza.model.qobuz.QobuzTrackBase;

/**
 * A track of a playlist's detail page.
 */
public class PlaylistDetailItem extends QobuzTrackBase {
}
