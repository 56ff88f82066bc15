package com.galsaza.model.qobuz.newrelease;

import com.galsaza.model.qobuz.QobuzTrackBase;

/**
 * A track of an album's detail page.
 */
public class NewReleaseDetailTracks extends QobuzTrackBase {
}
