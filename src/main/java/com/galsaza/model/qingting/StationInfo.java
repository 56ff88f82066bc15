package com.galsaza.model.qingting;

import com.galsaza.model.AlbumInfo;

import org.json.JSONObject;

/**
 * A QingTing live station: its id, title, album, artist, logo and stream. It reads the same
 * fields as a {@link QingTingItem}; its logo is kept as {@link #imageUrl}.
 */
public class StationInfo extends QingTingItem {
    public String imageUrl = "";

    /** Reads the fields a QingTing answer gives for one station. */
    @Override
    public void parse(JSONObject obj) {
        super.parse(obj);
        imageUrl = coverUrl;
    }

    /** The station as the player's AlbumInfo, with QingTing as its source. */
    public static AlbumInfo toAlbumInfo(StationInfo station) {
        AlbumInfo info = QingTingItem.toAlbumInfo(station);
        info.albumArtURI = station.imageUrl;
        return info;
    }
}
