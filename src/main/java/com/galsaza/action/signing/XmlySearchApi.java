/*
 * Sends signed GET requests to a content API for categories, tags, albums, tracks, live radio,
 * announcers and search, and turns the JSON answers into model items. Each public query builds its
 * own parameter map and passes it to getList, which hands a plain list to an XmlyTagCallback, or
 * to getPage, which also hands over paging information to an XmlySearchCallback. signedUrl adds
 * the shared credentials, a nonce, a timestamp and the signature; body and findArray then check
 * and unwrap the answer. The four static credential fields are filled by loadInitData, so it has
 * to succeed before the other requests carry a real key, device id and token.
 */
package com.galsaza.action.signing;

import android.net.Uri;

import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListDetailItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewCategoriesListItem;
import com.galsaza.model.ximalaya_new.XmlyNewTagListItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboStationItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboAnnouncersItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboItemInfo;
import com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.XmlyConfigReader;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Client of the Ximalaya open API: categories and their tags, albums by category and tag,
 * an album's tracks, live-radio categories and stations, announcer categories, announcers and their
 * albums, and search for albums, announcers and tracks.
 * <p>
 * Every request carries the app's key, the device id and an access token, and is signed with
 * {@link ApiRequestSigner}; {@link #loadInitData} reads the key and secret from the app's
 * Ximalaya config and fetches the token. The service lives at {@link #baseUrl}.
 */
public class XmlySearchApi {

    /** Where the service lives; a setting may point it elsewhere. */
    public static String baseUrl = "https://api.ximalaya.com";

    /** client_os_type of an Android client. */
    private static final String CLIENT_OS_TYPE = "2";

    /**
     * Shared by every request: loadInitData writes them, and signedUrl reads them again on each
     * call, so a later loadInitData changes all requests that follow.
     */
    private static String appKey = "";
    private static String appSecret = "";
    private static String deviceId = "";
    private static String accessToken = "";

    /**
     * One parser serves both the page objects and the list items.
     */
    private static final Gson GSON = new Gson();

    private XmlySearchApi() {
    }

    /**
     * Reads the app key, secret and device serial from the Ximalaya config and fetches an access
     * token; the list passed on success is empty.
     */
    public static void loadInitData(final XmlyTagCallback callback) {
        // getString throws when a key is missing or the config is not JSON; the request then fails
        // through fail, and no token request is sent.
        try {
            JSONObject config = new JSONObject(XmlyConfigReader.readConfig(WAApplication.instance));
            appKey = config.getString("Key");
            appSecret = config.getString("Sercet");
            deviceId = config.getString("Sn");
        } catch (Exception e) {
            fail(callback, e);
            return;
        }
        // The TreeMap keeps the form fields in key order, the same order the signer joins them in.
        // The nonce is a random UUID with its hyphens removed (32 hex characters), and the
        // timestamp is in milliseconds.
        Map<String, String> params = new TreeMap<>();
        params.put("client_id", appKey);
        params.put("grant_type", "client_credentials");
        params.put("device_id", deviceId);
        params.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The signature covers only these five fields; sig itself is added to the form after
        // signing.
        String sig = ApiRequestSigner.getInstance().signWithSecret(params, appSecret);
        List<NameValuePair> fields = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            fields.add(new NameValuePair(entry.getKey(), entry.getValue()));
        }
        fields.add(new NameValuePair("sig", sig));
        // body() turns an answer carrying error_no into an exception, so a rejected token request
        // reaches onFailure through the catch below, not onSuccess.
        HttpClient.getInstance().post(baseUrl + "/oauth2/secure_access_token", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject json = new JSONObject(body(result));
                    accessToken = json.getString("access_token");
                } catch (Exception e) {
                    fail(callback, e);
                    return;
                }
                // The list is always empty; success only means that accessToken is set.
                if (callback != null) {
                    callback.onSuccess(new ArrayList<XmlyNewBaseItem>());
                }
            }

            @Override
            public void onFailure(Exception e) {
                fail(callback, e);
            }
        }, fields);
    }

    /** The top-level categories. */
    public static void loadCategories(XmlyTagCallback callback) {
        // With a null key, findArray returns items only when the answer is a top-level array. An
        // object answer gives an empty list.
        getList("/categories/list", new TreeMap<String, String>(), null, XmlyNewCategoriesListItem.class, callback);
    }

    /** The categories of live radio. */
    public static void loadZhiboList(XmlyTagCallback callback) {
        // This answer is an object, and its list sits under "radio_categories".
        getList("/live/radio_categories", new TreeMap<String, String>(), "radio_categories", XmlyNewZhiboItemInfo.class, callback);
    }

    /** The categories of announcers. */
    public static void loadZhuboList(XmlyTagCallback callback) {
        getList("/announcers/categories", new TreeMap<String, String>(), null, XmlyNewZhuboItemInfo.class, callback);
    }

    /** The album tags of a category. */
    public static void fetchTagList(long categoryId, XmlyTagCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("category_id", String.valueOf(categoryId));
        params.put("type", "0");
        getList("/v2/tags/list", params, null, XmlyNewTagListItem.class, callback);
    }

    /**
     * One page of a category's albums under a tag; type orders them: 1 hottest, 2 latest,
     * 3 most played.
     */
    public static void getAlbumList(int categoryId, String tagName, int type, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("category_id", String.valueOf(categoryId));
        // A null tag name is sent as an empty value. Otherwise it would reach the signer, whose
        // StringBuilder writes a null as the text "null".
        params.put("tag_name", tagName == null ? "" : tagName);
        params.put("calc_dimension", String.valueOf(type));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/v2/albums/list", params, "albums", XmlyNewAlbumListHotItem.class, callback);
    }

    /** One page of an announcer category; tab orders it: 1 hottest, 2 latest, 3 most followed. */
    public static void getAnnouncers(long categoryId, int page, int count, int tab, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("vcategory_id", String.valueOf(categoryId));
        // The tab is scaled by ten; for example, tab 2 is sent as calc_dimension "20".
        params.put("calc_dimension", String.valueOf(tab * 10));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/announcers/list", params, "announcers", XmlyNewZhuboAnnouncersItemInfo.class, callback);
    }

    /** One page of an album's tracks. */
    public static void getAlbumTracks(long albumId, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("album_id", String.valueOf(albumId));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/albums/browse", params, "tracks", XmlyNewAlbumListDetailItem.class, callback);
    }

    /** One page of an announcer's albums. */
    public static void getAnnouncerAlbums(long announcerId, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("aid", String.valueOf(announcerId));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/albums/by_announcer", params, "albums", XmlyNewAlbumListHotItem.class, callback);
    }

    /** One page of the live-radio stations of a category. */
    public static void getRadios(long categoryId, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("radio_category_id", String.valueOf(categoryId));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/live/get_radios_by_category", params, "radios", XmlyNewZhiboStationItemInfo.class, callback);
    }

    public static void searchAlbums(String keyword, int categoryId, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("q", keyword == null ? "" : keyword);
        params.put("category_id", String.valueOf(categoryId));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/search/albums", params, "albums", XmlyNewAlbumListHotItem.class, callback);
    }

    public static void searchPersons(String keyword, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("q", keyword == null ? "" : keyword);
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/search/announcers", params, "announcers", XmlyNewZhuboAnnouncersItemInfo.class, callback);
    }

    public static void searchTracks(String keyword, int categoryId, int page, int count, XmlySearchCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("q", keyword == null ? "" : keyword);
        params.put("category_id", String.valueOf(categoryId));
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(count));
        getPage("/search/tracks", params, "tracks", XmlyNewAlbumListDetailItem.class, callback);
    }

    /** A time in milliseconds as "yyyy-MM-dd". */
    public static String formatDate(long millis) {
        // A new formatter on every call, because a SimpleDateFormat must not be shared between
        // threads. The date follows the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    // --- requests ---

    /** The signed URL of a GET request. */
    private static String signedUrl(String path, Map<String, String> params) {
        // Copying into a new TreeMap leaves the caller's map unchanged and keeps the keys sorted
        // for the URL. A caller key equal to one of the shared names below is overwritten.
        Map<String, String> all = new TreeMap<>(params);
        all.put("app_key", appKey);
        all.put("client_os_type", CLIENT_OS_TYPE);
        all.put("device_id", deviceId);
        all.put("access_token", accessToken);
        // The nonce and timestamp are fresh on every call, so two identical queries still get
        // different URLs and signatures.
        all.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        all.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The signature is computed over the raw values, while the URL below carries them
        // percent-encoded.
        String sig = ApiRequestSigner.getInstance().signWithSecret(all, appSecret);
        StringBuilder url = new StringBuilder(baseUrl).append(path).append('?');
        for (Map.Entry<String, String> entry : all.entrySet()) {
            // Each pair ends with '&'; for example, q = "a b" gives "q=a%20b&". The signature is
            // then appended last as "sig=...", so the URL never ends with a stray '&'.
            url.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue())).append('&');
        }
        url.append("sig=").append(sig);
        return url.toString();
    }

    private static void getList(String path, Map<String, String> params, final String arrayKey,
                                final Class<? extends XmlyNewBaseItem> type, final XmlyTagCallback callback) {
        // Transport failures and parse failures both end in fail, so the caller gets exactly one
        // of onSuccess or onFailure.
        HttpClient.getInstance().sendGet(signedUrl(path, params), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                List<XmlyNewBaseItem> items;
                try {
                    // body() throws on a missing body or an error answer, and parseItems throws on
                    // a malformed element; either one turns the whole reply into a failure.
                    items = parseItems(findArray(body(result), arrayKey), type);
                } catch (Exception e) {
                    fail(callback, e);
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(items);
                }
            }

            @Override
            public void onFailure(Exception e) {
                fail(callback, e);
            }
        });
    }

    private static void getPage(String path, Map<String, String> params, final String arrayKey,
                                final Class<? extends XmlyNewBaseItem> type, final XmlySearchCallback callback) {
        HttpClient.getInstance().sendGet(signedUrl(path, params), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The body is read twice: once as a whole into the page object for its paging
                // fields, and once for the list under arrayKey, parsed into the given item type.
                XmlyNewAlbumListItem page;
                List<XmlyNewBaseItem> items;
                try {
                    String body = body(result);
                    page = GSON.fromJson(body, XmlyNewAlbumListItem.class);
                    items = parseItems(findArray(body, arrayKey), type);
                } catch (Exception e) {
                    // Failures are reported inline because fail accepts only an XmlyTagCallback.
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(page, items);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    // --- parsing ---

    private static String body(Object result) throws Exception {
        // A result that is not an HttpResponse, or that has no body, is treated as an empty
        // response.
        String body = result instanceof HttpResponse ? ((HttpResponse) result).body : null;
        if (body == null) {
            throw new Exception("empty response");
        }
        // Only object answers are checked for error_no; an array answer is returned as it is. The
        // message joins error_no and error_desc as "error N: description".
        JSONObject error = body.trim().startsWith("{") ? new JSONObject(body) : null;
        if (error != null && error.has("error_no")) {
            throw new Exception("error " + error.optInt("error_no") + ": " + error.optString("error_desc"));
        }
        return body;
    }

    /** The answer's list: the answer itself when it is an array, else its entry under key. */
    private static JSONArray findArray(String body, String key) throws Exception {
        // For "[...]" the array itself is returned whatever the key. For {"albums":[...]} with key
        // "albums", the returned array is that list. When the key is null, is absent or does not
        // hold an array, the result is an empty array, so a missing list gives no items rather
        // than a failure.
        String text = body.trim();
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        JSONObject json = new JSONObject(text);
        JSONArray array = key == null ? null : json.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private static List<XmlyNewBaseItem> parseItems(JSONArray array, Class<? extends XmlyNewBaseItem> type) throws Exception {
        List<XmlyNewBaseItem> items = new ArrayList<>();
        // getJSONObject throws when an element is not an object, which fails the whole list.
        for (int i = 0; i < array.length(); i++) {
            items.add(GSON.fromJson(array.getJSONObject(i).toString(), type));
        }
        return items;
    }

    /**
     * With a null callback the error is dropped without a report.
     */
    private static void fail(XmlyTagCallback callback, Exception e) {
        if (callback != null) {
            callback.onFailure(e);
        }
    }
}
