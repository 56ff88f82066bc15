/*
 * Builds the request URLs for the TIDAL API and its sign-in page as plain strings. Most builders
 * start from API_BASE and add a path with the given ids. They then add a countryCode from the user
 * info stored by TidalAccountManager, falling back to US when that info, its user or its code is
 * missing or empty, and finally paging and ordering parameters. Builders that need the user id
 * return an empty string when no user is stored, so callers must check for it. Most builders log
 * the result before returning it.
 */
package com.zentalia.lpmstidal.utils;

import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.bean.TidalUserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.zentalia.lpmdpkit.utils.GsonUtils;

public class TidalUrls {
    /**
     * The root of the TIDAL API that every request is made under, kept here only; the system
     * property "tidal.api.base" points it at another server (e.g. one on this machine).
     */
    public static String API_BASE = System.getProperty("tidal.api.base", "https://api.tidal.com/v1/");

    /** The root of TIDAL's sign-in pages; the system property "tidal.login.base" overrides it. */
    public static String LOGIN_BASE = System.getProperty("tidal.login.base", "https://login.tidal.com/");

    /**
     * Redirect target used for sign-in. getLoginUrl overwrites it on every call with the uri it
     * was given or the same fallback, so it holds the redirect of the latest login URL.
     */
    public static String redirectUri = "https://login-redirect.example/alexa.php";

    public static String getFavoritesPath() {
        // Gives a path relative to API_BASE, with no countryCode, using the user id from
        // TidalManager's account rather than the stored TidalUserInfo the other builders read.
        return "users/" + TidalManager.getInstance().getAccount().getUserId() + "/favorites";
    }

    public static String getLoginUrl(String clientId, String uri) {
        StringBuilder stringBuilder = new StringBuilder();
        // An empty or null uri falls back to the default redirect, and the chosen value is saved
        // to redirectUri before the URL is built.
        if (TextUtils.isEmpty(uri))
            uri = "https://login-redirect.example/alexa.php";
        redirectUri = uri;
        try {
            stringBuilder.append(LOGIN_BASE);
            stringBuilder.append("authorize?lang=en&response_type=code&redirect_uri=");
            // The uri is URL-encoded before it is appended, so the redirect goes into the query as a
            // single parameter value.
            stringBuilder.append(URLEncoder.encode(uri, "UTF-8"));
            stringBuilder.append("&client_id=");
            stringBuilder.append(clientId);
            stringBuilder.append("&state=login_state");
            stringBuilder.append("&restrictSignup=true");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Every Java platform must support UTF-8, so this empty-string return is not expected
            // in practice.
            return "";
        }
        // The result reads LOGIN_BASE + authorize?lang=en&response_type=code&redirect_uri=<encoded
        // uri>&client_id=<id>&state=login_state&restrictSignup=true.
        Log.e("LPMSTidal", "url = " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Takes a complete URL without its own query string, since "?countryCode=" is appended
     * directly; orderName adds name-ascending order. Offset is always sent and limit only when
     * above zero, e.g. offset 50, limit 0 and no stored country give ...?countryCode=US&offset=50.
     */
    public static String getPagedUrl(String url, int offset, int limit, boolean orderName) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        // Each link of the chain is checked, so a missing login, user or empty code leads to US
        // instead of a NullPointerException.
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        if (orderName)
            sb.append("&order=NAME&orderDirection=ASC");
        sb.append("&offset=" + offset);
        // A limit of zero or less leaves the parameter off the URL.
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Lists an album's tracks, e.g. id 123, offset 0, limit 20 and code GB give API_BASE +
     * albums/123/tracks?countryCode=GB&offset=0&limit=20.
     */
    public static String getAlbumTracksUrl(String id, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "albums/" + id + "/tracks");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Album metadata only, so just the countryCode is added.
     */
    public static String getAlbumUrl(String id) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "albums/" + id);
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Artist metadata with only the countryCode parameter.
     */
    public static String getArtistUrl(String id) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "artists/" + id);
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * An artist's top tracks, paged the same way as the album track list.
     */
    public static String getArtistTopTracksUrl(String id, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "artists/" + id + "/toptracks");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * An artist's albums, paged with offset and an optional positive limit.
     */
    public static String getArtistAlbumsUrl(String id, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "artists/" + id + "/albums");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Biography request; the fixed includeImageLinks=true flag follows the countryCode.
     */
    public static String getArtistBioUrl(String id) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "artists/" + id + "/bio");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&includeImageLinks=true");
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Artists similar to the given one, paged like the other artist lists.
     */
    public static String getSimilarArtistsUrl(String id, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "artists/" + id + "/similar");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Playlist items sorted by DATE, newest first, then paged.
     */
    public static String getOrderedPlaylistItemsUrl(String id, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "playlists/" + id + "/items");
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("?countryCode=US");
        sb.append("&order=DATE&orderDirection=DESC");
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * The query string already opens with ?query=, so countryCode is joined with & here, unlike
     * the other builders. The value is appended as passed and the type is upper-cased, e.g. value
     * abba, type tracks, offset 0, limit 10 give
     * search/?query=abba&countryCode=US&types=TRACKS&offset=0&limit=10 when no code is stored.
     */
    public static String getSearchUrl(String value, String type, int offset, int limit) {
        StringBuilder sb = new StringBuilder();
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        sb.append(API_BASE + "search/?query=" + value);
        if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
            sb.append("&countryCode=" + userInfo.getUser().getCountryCode());
        else
            sb.append("&countryCode=US");
        sb.append("&types=" + type.toUpperCase());
        sb.append("&offset=" + offset);
        if (limit > 0)
            sb.append("&limit=" + limit);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Needs a stored user: the user id goes into the path with the lower-cased type, e.g. type
     * TRACKS for user 7 gives users/7/favorites/tracks?countryCode=US. Without a user, it logs the
     * info and returns an empty string.
     */
    public static String getFavoritesUrl(String type) {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/favorites/" + type.toLowerCase());
            if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
                sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
            else
                sb.append("?countryCode=US");
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        // The user info is serialized into the log, which shows whether it or its user was null.
        CipherUtils.logLong("LPMSTidal", "getFavoritesUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

    /**
     * Addresses a single favorite by type and id with no countryCode, and returns an empty string
     * when no user is stored.
     */
    public static String getFavoriteItemUrl(String type, String id) {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/favorites/" + type.toLowerCase() + "/" + id);
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        CipherUtils.logLong("LPMSTidal", "getFavoritesUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

    /**
     * The index goes directly into the path; no user or countryCode is needed.
     */
    public static String getPlaylistItemUrl(String playlistId, int index) {
        StringBuilder sb = new StringBuilder();
        sb.append(API_BASE + "playlists/" + playlistId + "/items/" + index);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Collection URL for the stored user's playlists, without query parameters; empty when no user
     * is stored.
     */
    public static String getCreatePlaylistUrl() {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/playlists");
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        CipherUtils.logLong("LPMSTidal", "getCreatePlaylistsUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

    /**
     * A single playlist by id, with no query parameters.
     */
    public static String getPlaylistUrl(String playlistId) {
        StringBuilder sb = new StringBuilder();
        sb.append(API_BASE + "playlists/" + playlistId);
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Unlike the other builders, the path ends in a slash before the query, e.g.
     * users/7/playlists/?countryCode=US&order=NAME&orderDirection=ASC&offset=0, and the list is
     * always sorted by name ascending.
     */
    public static String getMyPlaylistsUrl(int offset, int limit) {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/playlists/");
            if (userInfo != null && userInfo.getUser() != null && userInfo.getUser().getCountryCode() != null && !TextUtils.isEmpty(userInfo.getUser().getCountryCode()))
                sb.append("?countryCode=" + userInfo.getUser().getCountryCode());
            else
                sb.append("?countryCode=US");
            sb.append("&order=NAME&orderDirection=ASC");
            sb.append("&offset=" + offset);
            if (limit > 0)
                sb.append("&limit=" + limit);
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        CipherUtils.logLong("LPMSTidal", "getMyPlaylistsUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

    /**
     * Returns the stored user's favorite-ids endpoint, or an empty string when no user is stored.
     */
    public static String getFavoriteIdsUrl() {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/favorites/ids");
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        CipherUtils.logLong("LPMSTidal", "getFavoriteIdsUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

    /**
     * Same path as getOrderedPlaylistItemsUrl but with no countryCode, order or paging.
     */
    public static String getPlaylistEntriesUrl(String playlistUuid) {
        StringBuilder sb = new StringBuilder();
        sb.append(API_BASE + "playlists/" + playlistUuid + "/items");
        CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
        return sb.toString();
    }

    /**
     * Subscription endpoint for the stored user. The failure log is labelled getPremiumUrl, and an
     * empty string comes back when no user is stored.
     */
    public static String getSubscriptionUrl() {
        TidalUserInfo userInfo = TidalAccountManager.getTidalUserInfo();
        if (userInfo != null && userInfo.getUser() != null) {
            String userId = userInfo.getUser().getUserId();
            StringBuilder sb = new StringBuilder();
            sb.append(API_BASE + "users/" + userId + "/subscription");
            CipherUtils.logLong("LPMSTidal", "real url = " + sb.toString());
            return sb.toString();
        }
        CipherUtils.logLong("LPMSTidal", "getPremiumUrl : " + GsonUtils.toJson3(userInfo));
        return "";
    }

}
