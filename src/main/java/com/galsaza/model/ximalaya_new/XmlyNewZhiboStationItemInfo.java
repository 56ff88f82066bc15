/*
 * Holds one live radio station as the Ximalaya API lists it, and turns it into the AlbumInfo the
 * player takes.
 */
package com.galsaza.model.ximalaya_new;

import com.galsaza.model.AlbumInfo;

/**
 * A live radio station.
 */
public class XmlyNewZhiboStationItemInfo extends XmlyNewBaseItem {
    public long id;
    public String kind = "";
    public String radio_name = "";
    public String radio_desc = "";
    public long radio_play_count;
    public String cover_url_small = "";
    public String cover_url_large = "";
    public String rate24_aac_url = "";
    public String rate64_aac_url = "";
    /** Last update, in milliseconds; 0 when unknown. */
    public long updated_at;

    /**
     * The station as the player takes it; null when the station has no stream address.
     */
    public static AlbumInfo covert2AlbumInfo(XmlyNewZhiboStationItemInfo info) {
        // Prefers the 64 stream and falls back to the 24 one when the 64 address is null or empty;
        // for example, an empty 64 and a set 24 give the 24 address.
        String url = info.rate64_aac_url != null && info.rate64_aac_url.length() > 0 ? info.rate64_aac_url : info.rate24_aac_url;
        // With neither address set there is nothing to play, so callers get null and must skip the
        // station.
        if (url == null || url.length() == 0) {
            return null;
        }
        AlbumInfo albumInfo = new XmlyNewAlbumInfo();
        // A station has no track, artist or album of its own, so its name fills all four fields.
        albumInfo.title = info.radio_name;
        albumInfo.artist = info.radio_name;
        albumInfo.creator = info.radio_name;
        albumInfo.album = info.radio_name;
        albumInfo.albumArtURI = info.cover_url_large;
        albumInfo.playUri = url;
        albumInfo.song_id = info.id;
        albumInfo.sourceType = "Ximalaya";
        return albumInfo;
    }
}
