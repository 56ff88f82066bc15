/*
 * Holds one radio station record as public fields and turns it into an AlbumInfo that the player
 * can use. The conversion puts the location into album and the name into title. It puts LogoPl
 * into the cover art and StationId into song_id. It fixes album_id at 0 and writes one constant
 * source label into creator, artist and sourceType.
 */
package com.galsaza.model.vtuner;

import com.galsaza.model.AlbumInfo;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

public class VTunerStationItem extends VTunerBaseItem {
    public long StationId = 0;
    public String StationName = "";
    public String StationUrl = "";
    public String StationDesc = "";
    public String StationFormat = "";
    public String IconFormat = "";
    public String StationLocation = "";
    public String StationBandWidth = "";
    public int Relia = 0;
    public String StationMime = "";
    public String Bookmark = "";
    public String Logo = "";
    public String Lang = "";
    public String IconLang = "";
    public int Sound = 0;
    public String IconLocation = "";
    public String HURL = "";
    public boolean HasSchedule = false;
    public boolean HasPod = false;
    public boolean HasNet = false;
    public boolean SocialTw = false;
    public boolean SocialFb = false;
    public boolean SimF = false;

    public int O = 0;
    public String LogoPl = "";

    /**
     * Reads only StationLocation, StationName, LogoPl, StationUrl and StationId, and ignores every
     * other field. The item must be non-null, and so must StationUrl, because contains is called
     * on it.
     */
    public static AlbumInfo covert2AlbumInfo(VTunerStationItem vTunerItem) {
        AlbumInfo info = new AlbumInfo();
        info.album = vTunerItem.StationLocation;
        info.title = vTunerItem.StationName;
        info.album_id = 0;
        info.creator = "vTuner";
        info.artist = "vTuner";
        info.sourceType = "vTuner";
        info.albumArtURI = vTunerItem.LogoPl;
        String playUri = vTunerItem.StationUrl;
        // A url without that parameter passes through as stored: it is not unescaped and no token
        // is requested.
        if (playUri.contains("ex45v=")) {
            // the stream url needs a fresh vTuner token appended to its "ex45v=" parameter
            String token = VTunerTokerItem.getInstance().vTuner_initialize();
            // String.replace rewrites every "ex45v=" in the string, not just the first, and it
            // works on the result of XmlEscaper.unescape rather than on the raw StationUrl.
            playUri = PlayListXmlBuilder.XmlEscaper.unescape(vTunerItem.StationUrl).replace("ex45v=", "ex45v=" + token);
        }

        info.playUri = playUri;
        info.song_id = vTunerItem.StationId;
        return info;

    }
}
