package com.galsaza.action.tidal;

import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.zentalia.lpmstidal.utils.TidalUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the TIDAL API addresses the browse pages load, under {@link TidalUrls#API_BASE} (the one
 * place the API root is kept), with the paging values and the account's country.
 */
public class TidalUrlBuilder {

    /** The list of one kind under a section: e.g. ("featured", "new", "tracks") gives featured/new/tracks. */
    public static String buildUrl(String category, String path, String type, int offset, int limit) {
        return page(TidalUrls.API_BASE + category + "/" + path + "/" + type, offset, limit);
    }

    /** The tracks of one item: e.g. ("playlists", uuid) gives playlists/uuid/tracks. */
    public static String buildUrl(String type, String id, int offset, int limit) {
        return page(TidalUrls.API_BASE + type + "/" + id + "/tracks", offset, limit);
    }

    /** The tracks of an album. */
    public static String buildAlbumUrl(String albumId, int offset, int limit) {
        return buildUrl("albums", albumId, offset, limit);
    }

    /** A search of all kinds for the keyword. */
    public static String buildSearchUrl(String keyword, int offset, int limit) {
        return page(TidalUrls.API_BASE + "search?query=" + encode(keyword), offset, limit);
    }

    /** The user's favourite tracks. */
    public static String buildFavoriteTracksUrl(String userId) {
        return page(TidalUrls.API_BASE + "users/" + userId + "/favorites/tracks", 0, 0);
    }

    /** Adds the country, the offset and (when positive) the limit to the address. */
    static String page(String url, int offset, int limit) {
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? "&" : "?");
        sb.append("countryCode=").append(countryCode());
        sb.append("&offset=").append(offset);
        if (limit > 0) {
            sb.append("&limit=").append(limit);
        }
        return sb.toString();
    }

    /** The signed-in account's country, or US when none is known. */
    static String countryCode() {
        TiDalGetUserInfoItem info = TidalAccountManager.getInstance().getUserInfo();
        if (info != null && info.countryCode != null && !info.countryCode.isEmpty()) {
            return info.countryCode;
        }
        return "US";
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
