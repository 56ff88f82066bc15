package com.galsaza.model.tidal;

/**
 * A TIDAL playlist in a list; playlists are known by their uuid instead of a number.
 */
public class TiDalPlaylistsTracksItem extends TiDalTracksBaseItem {
    public String uuid = "";
    /** Who made the playlist: "USER" for the user's own, else e.g. "EDITORIAL". */
    public String mtype = "";
}
