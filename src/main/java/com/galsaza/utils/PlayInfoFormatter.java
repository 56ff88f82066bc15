package com.galsaza.utils;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;

/**
 * The second line shown for what a speaker plays: the album of the playing track.
 */
public class PlayInfoFormatter {

    /** The album of the speaker's playing track; "" when there is none. */
    public static String format(DeviceInfoExt info) {
        if (info == null) {
            return "";
        }
        AlbumInfo album = info.getAlbumInfo();
        return album == null || album.album == null ? "" : album.album;
    }
}
