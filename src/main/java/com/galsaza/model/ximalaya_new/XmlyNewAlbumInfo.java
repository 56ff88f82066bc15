package com.galsaza.model.ximalaya_new;

import com.galsaza.model.AlbumInfo;

/**
 * A Ximalaya track or station in the form the player and the play queue take.
 */
public class XmlyNewAlbumInfo extends AlbumInfo {
}
