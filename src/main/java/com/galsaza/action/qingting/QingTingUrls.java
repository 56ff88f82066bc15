package com.galsaza.action.qingting;

/**
 * The addresses of the QingTing open API, all under {@link #baseUrl}.
 */
public class QingTingUrls {
    /** The base of every request. */
    public static String baseUrl = "https://api.open.qingting.fm/";

    /** Where the access token is requested. */
    public static String getAccessUrl() {
        return baseUrl + "access?grant_type=client_credentials";
    }

    /** The live-station categories. */
    public static String getStationCategoriesUrl(String token) {
        return baseUrl + "v6/media/categories/5?access_token=" + token;
    }

    /** The on-demand programme categories. */
    public static String getFavoritesUrl(String token) {
        return baseUrl + "v6/media/categories?access_token=" + token;
    }

    /** A page (1-based) of the programmes of an on-demand album. */
    public static String getAlbumTracksUrl(String token, long albumId, int pageNo, int pageSize) {
        return baseUrl + "v6/media/channelondemands/" + albumId + "/programs/order/0/curpage/" + pageNo
                + "/pagesize/" + pageSize + "?access_token=" + token;
    }

    /** A page (1-based) of the live stations of a category. */
    public static String getAlbumStationsUrl(String token, long albumId, int pageNo, int pageSize) {
        return baseUrl + "v6/media/categories/" + albumId + "/channels/order/0/curpage/" + pageNo
                + "/pagesize/" + pageSize + "?access_token=" + token;
    }

    /** The on-demand albums whose names match keyword. */
    public static String getSearchUrl(String token, String keyword) {
        return baseUrl + "v6/media/search/" + android.net.Uri.encode(keyword) + "/type/channel_ondemand?access_token=" + token;
    }
}
