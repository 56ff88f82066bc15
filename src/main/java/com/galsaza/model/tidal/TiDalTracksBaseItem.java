package com.galsaza.model.tidal;

import com.galsaza.model.AlbumInfo;

/**
 * A TIDAL track, album, artist or playlist in a list: an AlbumInfo (song_id is the item's own
 * id; title, album, artist, cover, duration in ms) with the browse values of its list (name,
 * path, which kinds lie below it) and the number of tracks it holds.
 */
public class TiDalTracksBaseItem extends AlbumInfo {
    public String name = "";
    public String path = "";
    public boolean hasPlaylists = false;
    public boolean hasAlbums = false;
    public boolean hasTracks = false;
    /** The number of tracks the item holds. */
    public int track = 0;
    /** Set on the row that creates a new playlist. */
    public boolean bCreateNewPlaylist = false;

    /** A copy of the item as a plain AlbumInfo, with TIDAL as its source. */
    public static AlbumInfo covert2AlbumInfo(TiDalTracksBaseItem item) {
        AlbumInfo info = new AlbumInfo();
        if (item == null) {
            return info;
        }
        info.parse(item);
        info.songCount = item.track;
        info.track = String.valueOf(item.track);
        info.id = item.id;
        info.sourceType = "Tidal";
        info.source = "Tidal";
        return info;
    }

    /** A track item made from the player's AlbumInfo. */
    public static TiDalTracksBaseItem covert2TracksBaseItem(AlbumInfo info) {
        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        if (info == null) {
            return item;
        }
        item.parse(info);
        item.name = info.title;
        item.track = info.songCount;
        return item;
    }

    /** A copy of the item's values (a playlist keeps its uuid). */
    public static TiDalTracksBaseItem covert2TracksBaseItem(TiDalTracksBaseItem src) {
        TiDalTracksBaseItem item = src instanceof TiDalPlaylistsTracksItem ? new TiDalPlaylistsTracksItem() : new TiDalTracksBaseItem();
        if (src == null) {
            return item;
        }
        item.parse(src);
        item.id = src.id;
        item.name = src.name;
        item.path = src.path;
        item.hasPlaylists = src.hasPlaylists;
        item.hasAlbums = src.hasAlbums;
        item.hasTracks = src.hasTracks;
        item.track = src.track;
        item.bCreateNewPlaylist = src.bCreateNewPlaylist;
        if (src instanceof TiDalPlaylistsTracksItem) {
            ((TiDalPlaylistsTracksItem) item).uuid = ((TiDalPlaylistsTracksItem) src).uuid;
            ((TiDalPlaylistsTracksItem) item).mtype = ((TiDalPlaylistsTracksItem) src).mtype;
        }
        return item;
    }
}
