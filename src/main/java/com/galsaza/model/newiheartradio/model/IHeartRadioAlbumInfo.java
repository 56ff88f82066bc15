package com.galsaza.model.newiheartradio.model;

import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.model.AlbumInfo;

/**
 * An iHeartRadio station as the player and the preset, alarm and option menus see it. stationType
 * is "LIVE", "CUSTOM", "PODCAST" or "FEATURED"; StationID and featuredStationId are the station's
 * id; presetName and presetSearchUrl are what a preset or alarm stores to play the station again.
 * The item it was made from is kept in the field of its kind (LiveRadioItem, CustomRadioItem,
 * SearchStationItem, ...), the others stay null.
 */
public class IHeartRadioAlbumInfo extends AlbumInfo {
    private static final long serialVersionUID = 1L;

    public String stationType = "";
    public String StationID = "";
    public String featuredStationId = "";
    public String presetName = "";
    public String presetSearchUrl = "";

    public IHeartRadioItem StationItem;
    public IHeartRadioItem LiveRadioItem;
    public RadioItem2 CustomRadioItem;
    public StationItem SearchStationItem;
    public ArtistItem SearchArtistItem;
    public SongItem SearchSongItem;
    public TalkShowItem SearchPodcastItem;

    public IHeartRadioAlbumInfo() {
        sourceType = "iHeartRadio";
        source = "iHeartRadio";
    }

    private static IHeartRadioAlbumInfo of(String id, String name, String imageUrl, String stationType, String url) {
        IHeartRadioAlbumInfo info = new IHeartRadioAlbumInfo();
        info.id = id;
        info.StationID = id;
        info.featuredStationId = id;
        info.title = name;
        info.album = name;
        info.albumArtURI = imageUrl;
        info.stationType = stationType;
        info.presetName = name;
        info.presetSearchUrl = url;
        return info;
    }

    /** A live or featured station of a grid or list. */
    public static IHeartRadioAlbumInfo convert(IHeartRadioItem item) {
        boolean featured = item.type != null && item.type.toLowerCase().contains("featured");
        String url = String.format(featured ? IHeartRadioUrls.getFeaturedStationUrl() : IHeartRadioUrls.getLiveStationUrl(), item.id);
        IHeartRadioAlbumInfo info = of(item.id, item.name, item.imageUrl, featured ? "FEATURED" : "LIVE", url);
        info.desc = item.description;
        info.StationItem = item;
        info.LiveRadioItem = item;
        return info;
    }

    /** As {@link #convert(IHeartRadioItem)}, for the speaker of the given uuid (kept in local_id). */
    public static IHeartRadioAlbumInfo convert(IHeartRadioItem item, String deviceUuid) {
        IHeartRadioAlbumInfo info = convert(item);
        info.local_id = deviceUuid;
        return info;
    }

    /** A custom station built from an artist or track. */
    public static IHeartRadioAlbumInfo convert(RadioItem2 item) {
        IHeartRadioAlbumInfo info = of(item.id, item.name, item.imageUrl, "CUSTOM",
                String.format(IHeartRadioUrls.getArtistStationUrl(), item.id));
        info.artist = item.artistName;
        info.CustomRadioItem = item;
        return info;
    }

    /** A live station found by a search. */
    public static IHeartRadioAlbumInfo convert(StationItem item) {
        IHeartRadioAlbumInfo info = of(item.id, item.name, item.imageUrl, "LIVE",
                String.format(IHeartRadioUrls.stationUrl(), item.id));
        info.desc = item.description;
        info.SearchStationItem = item;
        return info;
    }

    /** An artist found by a search, played as the artist's custom station. */
    public static IHeartRadioAlbumInfo convert(ArtistItem item) {
        IHeartRadioAlbumInfo info = of(item.id, item.name, item.imageUrl, "CUSTOM",
                String.format(IHeartRadioUrls.artistUrl(), item.id));
        info.artist = item.name;
        info.SearchArtistItem = item;
        return info;
    }

    /** A song found by a search, played as a custom station seeded by the track. */
    public static IHeartRadioAlbumInfo convert(SongItem item) {
        IHeartRadioAlbumInfo info = of(item.trackId, item.title, item.imageUrl, "CUSTOM",
                String.format(IHeartRadioUrls.songUrl(), item.trackId));
        info.artist = item.artistName;
        info.SearchSongItem = item;
        return info;
    }

    /** A talk show found by a search; it is opened, not played, so it has no preset url. */
    public static IHeartRadioAlbumInfo convert(TalkShowItem item) {
        IHeartRadioAlbumInfo info = of(item.id, item.title, item.imageUrl, "PODCAST", "");
        info.desc = item.description;
        info.SearchPodcastItem = item;
        return info;
    }
}
