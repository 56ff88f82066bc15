package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzBaseItem;

/**
 * The answer of a search over the whole catalogue: one section for each kind, and whether each
 * section, and the answer as a whole, found anything.
 */
public class SearchMainItem extends QobuzBaseItem {
    public boolean bExistData = false;
    public boolean bExistAlbums = false;
    public boolean bExistTracks = false;
    public boolean bExistArtists = false;
    public boolean bExistPlaylists = false;
    public boolean bExistArticles = false;
    public SearchAlbumsData albumsData = new SearchAlbumsData();
    public SearchTracksData tracksData = new SearchTracksData();
    public SearchArtistsData artistsData = new SearchArtistsData();
    public SearchPlaylistsData playlistsData = new SearchPlaylistsData();
    public SearchArticlesData articlesData = new SearchArticlesData();
}
