package com.galsaza.action.iheartradio.api;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.model.newiheartradio.IHRPullToRefreshResult;
import com.galsaza.model.newiheartradio.IHeartRadioInfo;
import com.galsaza.model.newiheartradio.NIHRSignUpItem;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.NIHeartRadioStreamUrlItem;
import com.galsaza.model.newiheartradio.model.ArtistItem;
import com.galsaza.model.newiheartradio.model.CustomRadioSource;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem2;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioPerfectItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioTrack;
import com.galsaza.model.newiheartradio.model.PodcastInfo;
import com.galsaza.model.newiheartradio.model.RadioItem2;
import com.galsaza.model.newiheartradio.model.SongItem;
import com.galsaza.model.newiheartradio.model.StationItem;
import com.galsaza.model.newiheartradio.model.TalkShowItem;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The iHeartRadio API client. Every request goes to an address under {@link
 * IHeartRadioUrls#base()};
 * requests made for a user carry the user's profile and session ids (the account the speaker of
 * the given uuid reported, see IHeartRadioUserManager) as the X-User-ID and X-Session-ID headers.
 * Answers are JSON: a list is the first array of the answer's "hits", "values", "items", "data"
 * or "results" (or the answer itself when it is an array), each element read by the model item's
 * fromJson. Lists and infos are kept by their key; a load with useCache answers from what is kept
 * when there is something, and the getCached... methods return what is kept (null when nothing).
 * Callbacks are told on the main thread.
 */
public class IHeartDataLoader {

    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Object> cache = new HashMap<String, Object>();

    /** Hears a list; the flag is the one the load says (more, append, or taken from the cache). */
    public interface ListCallback<T> {
        default void onSuccess(List<T> items, boolean flag) {
            onLoaded(items, flag);
        }

        default void onLoaded(List<T> items, boolean flag) {
        }

        default void onFailure(Throwable error) {
            onError(error);
        }

        default void onError(Throwable error) {
        }
    }

    /** Hears the list loaded for a key (a query, category or source), so an outdated answer can be told apart. */
    public interface ItemsCallback<T, K> {
        void onSuccess(K key, List<T> items, boolean flag);

        void onFailure(K key, Throwable error);
    }

    /** Hears the info (a name, a description, or a map of both) loaded for an id. */
    public interface ArtistNameCallbackBase<T> {
        void onSuccess(String id, T info, boolean fromCache);

        void onFailure(Throwable error, String id);
    }

    /** Hears the stream answer of a custom station (a NIHeartRadioStreamUrlItem). */
    public interface StreamCallback {
        void onSuccess(Object result);

        void onFailure(Throwable error);
    }

    /** Hears the start-up answer. */
    public interface LoadCallback {
        void onSuccess(IHRPullToRefreshResult result);

        void onFailure(Throwable error);
    }

    /** Hears the service's configuration. */
    public interface IHeartDataCallback {
        void onSuccess(IHeartRadioInfo info);

        void onFailure(Throwable error);
    }

    /** Hears the answer to creating an account, or the message of the failure. */
    public interface SignUpCallback {
        void onSuccess(NIHRSignUpItem item);

        void onFailure(String errorMessage);
    }

    // ---- account and start-up ----

    /** Creates an account with the e-mail, password, ZIP code and birth year. */
    public static void signUp(String email, String password, String zipCode, String birthYear, final SignUpCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("userName", email);
        form.put("password", password);
        form.put("zipCode", zipCode);
        form.put("birthYear", birthYear);
        send(post("api/v1/account/createUser", form, null), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                callback.onSuccess(NIHRSignUpItem.fromJson(new JSONObject(body)));
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error.getMessage());
            }
        });
    }

    /** Loads the service's configuration for the app's location; the callback gets it as a user info item. */
    public static void getLocationConfig(final IHeartRadioAction.IHeartRadioCallback callback) {
        send(get("api/v2/content/locationConfig", null), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                JSONObject json = new JSONObject(body);
                cache.put("locationConfig", json);
                callback.onSuccess(NIHeartRadioGetUserInfoItem.fromJson(json));
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** Loads the service's configuration (countries, features). */
    public static void loadRadioInfo(final IHeartDataCallback callback) {
        send(get("api/v1/bootstrap", null), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                callback.onSuccess(new IHeartRadioInfo(new JSONObject(body)));
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** Loads the trending content shown first. */
    public static void load(final LoadCallback callback) {
        send(get("api/v1/content/trending", null), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                IHRPullToRefreshResult result = new IHRPullToRefreshResult(new JSONObject(body));
                cache.put("trending", result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** Loads the home page's content ahead (the trending content); with useCache, only when none is kept. */
    public static void preloadHomeData(boolean useCache, LoadCallback callback) {
        if (useCache && cache.get("trending") != null) {
            if (callback != null) {
                callback.onSuccess((IHRPullToRefreshResult) cache.get("trending"));
            }
            return;
        }
        load(callback);
    }

    /** Loads the menu pages' lists ahead: the live radio categories and the custom radio sources. */
    public static void preloadMenuData(boolean useCache, LoadCallback callback) {
        loadLiveCategories(useCache, null);
        loadCustomRadioSources(useCache, null);
        if (callback != null) {
            callback.onSuccess((IHRPullToRefreshResult) cache.get("trending"));
        }
    }

    /** Loads the user's lists ahead: the favorite stations of the speaker's account. */
    public static void preloadUserData(String deviceUuid, boolean useCache, LoadCallback callback) {
        loadFavoriteStations(deviceUuid, 999, 0, useCache, null);
        if (callback != null) {
            callback.onSuccess((IHRPullToRefreshResult) cache.get("trending"));
        }
    }

    /** Allows ("1") or forbids ("0") explicit custom radio content for the speaker's account. */
    public static void setCustomRadio(String deviceUuid, String value, ResultCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("customRadio", value);
        sendResult(post("api/v2/profile/preferences", form, user(deviceUuid)), callback);
    }

    // ---- live radio ----

    /** Loads the categories (genres) of live radio. */
    public static void loadLiveCategories(boolean useCache, ListCallback<CustomRadioSource> callback) {
        loadList("liveCategories", get("api/v2/content/liveStations/genres", null), useCache, callback, CustomRadioSource::fromJson);
    }

    @SuppressWarnings("unchecked")
    public static List<CustomRadioSource> getCachedLiveCategories() {
        return (List<CustomRadioSource>) cache.get("liveCategories");
    }

    /** Loads the live stations of the category of the given name. */
    public static void loadLiveStations(String category, boolean useCache, ItemsCallback<IHeartRadioItem, String> callback) {
        loadItems("liveStations:" + category, category, get("api/v2/content/liveStations?genreName=" + encode(category), null),
                useCache, callback, IHeartRadioItem::fromJson);
    }

    /** Loads the name and description of a live station into a map ("name", "description"). */
    public static void getLiveStationInfo(final String stationId, boolean useCache, final ArtistNameCallbackBase<Map<String, String>> callback) {
        loadInfo("station:" + stationId, stationId, "api/v2/content/liveStations/" + encode(stationId), useCache, callback);
    }

    /** The same as {@link #getLiveStationInfo}. */
    public static void loadStationInfo(String stationId, boolean useCache, ArtistNameCallbackBase<Map<String, String>> callback) {
        getLiveStationInfo(stationId, useCache, callback);
    }

    public static String getCachedStationName(String stationId) {
        return infoField("station:" + stationId, "name");
    }

    public static String getCachedStationDescription(String stationId) {
        return infoField("station:" + stationId, "description");
    }

    /** The same as {@link #getCachedStationName}. */
    public static String getStationName(String stationId) {
        return getCachedStationName(stationId);
    }

    /** The same as {@link #getCachedStationDescription}. */
    public static String getStationDescription(String stationId) {
        return getCachedStationDescription(stationId);
    }

    /** Loads the stations recommended to the speaker's account ("For You"). */
    public static void loadForYou(String deviceUuid, boolean useCache, ListCallback<IHeartRadioItem> callback) {
        loadList("forYou:" + deviceUuid, get("api/v2/recs/forYou", user(deviceUuid)), useCache, callback, IHeartRadioItem::fromJson);
    }

    // ---- custom radio ----

    /** Loads the kinds of custom radio (artists, tracks, ...). */
    public static void loadCustomRadioSources(boolean useCache, ListCallback<CustomRadioSource> callback) {
        loadList("customSources", get("api/v2/content/customRadio/categories", null), useCache, callback, SOURCE);
    }

    @SuppressWarnings("unchecked")
    public static List<CustomRadioSource> getCachedCustomRadioSources() {
        return (List<CustomRadioSource>) cache.get("customSources");
    }

    /** Loads the artists or tracks of a kind of custom radio. */
    public static void loadCustomRadioItems(String sourceId, boolean useCache, ItemsCallback<RadioItem2, String> callback) {
        loadItems("customItems:" + sourceId, sourceId, get("api/v2/content/customRadio/categories/" + encode(sourceId), null),
                useCache, callback, RadioItem2::fromJson);
    }

    /** Loads an artist's name. */
    public static void loadArtistName(String artistId, boolean useCache, final ArtistNameCallbackBase<String> callback) {
        loadArtistField(artistId, "name", useCache, callback);
    }

    public static String getCachedArtistName(String artistId) {
        return infoField("artist:" + artistId, "name");
    }

    /** Loads an artist's description. */
    public static void getArtistInfo(String artistId, boolean useCache, ArtistNameCallbackBase<String> callback) {
        loadArtistField(artistId, "description", useCache, callback);
    }

    /** The same as {@link #getArtistInfo}. */
    public static void loadArtistDescription(String artistId, boolean useCache, ArtistNameCallbackBase<String> callback) {
        getArtistInfo(artistId, useCache, callback);
    }

    public static String getCachedArtistDescription(String artistId) {
        return infoField("artist:" + artistId, "description");
    }

    /** The same as {@link #getCachedArtistDescription}. */
    public static String getArtistDescription(String artistId) {
        return getCachedArtistDescription(artistId);
    }

    /** The description of a content (track or episode) kept from the recently played list. */
    public static String getCachedContentDescription(String contentId) {
        return infoField("content:" + contentId, "description");
    }

    /** The same as {@link #getCachedContentDescription}. */
    public static String getTrackDescription(String contentId) {
        return getCachedContentDescription(contentId);
    }

    /**
     * Asks for the stream of a custom station's next track, whose answer tells how many skips are
     * left; playedFrom is the service's code of the screen the skip comes from.
     */
    public static void fetchStreamUrl(String stationId, String trackId, String playedFrom, final StreamCallback callback) {
        send(get("api/v2/playback/streams?stationId=" + encode(stationId) + "&trackId=" + encode(trackId)
                + "&playedFrom=" + encode(playedFrom), IHeartRadioUserManager.getInstance().getUserInfo()), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                callback.onSuccess(NIHeartRadioStreamUrlItem.fromJson(new JSONObject(body)));
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    // ---- podcasts ----

    /** Loads the podcast categories. */
    public static void loadSources(String deviceUuid, boolean useCache, ListCallback<CustomRadioSource> callback) {
        loadList("podcastSources", get("api/v3/podcast/categories", user(deviceUuid)), useCache, callback, SOURCE);
    }

    @SuppressWarnings("unchecked")
    public static List<CustomRadioSource> getCachedSources() {
        return (List<CustomRadioSource>) cache.get("podcastSources");
    }

    /** Loads the podcasts of a category. */
    public static void loadPodcasts(String deviceUuid, String categoryId, boolean useCache, ItemsCallback<PodcastInfo, String> callback) {
        loadItems("podcasts:" + categoryId, categoryId, get("api/v3/podcast/categories/" + encode(categoryId) + "/podcasts", user(deviceUuid)),
                useCache, callback, PodcastInfo::fromJson);
    }

    /** Loads a page of a podcast's episodes; append is handed back to the callback as given. */
    public static void getPodcastEpisodes(String deviceUuid, String podcastId, int offset, int limit, final boolean append,
                                          final ListCallback<IHeartRadioTrack> callback) {
        send(get("api/v3/podcast/podcasts/" + encode(podcastId) + "/episodes?offset=" + offset + "&limit=" + limit, user(deviceUuid)),
                listAnswer(null, append, callback, IHeartRadioTrack::fromJson));
    }

    /** Loads the "Perfect For" activities. */
    public static void loadPerfectFor(ListCallback<IHeartRadioPerfectItem> callback) {
        loadList("perfectFor", get("api/v2/content/perfectFor", null), false, callback, IHeartRadioPerfectItem::fromJson);
    }

    // ---- search ----

    public static void searchStations(NIHeartRadioGetUserInfoItem user, String query, int offset, int limit, boolean more,
                                      ItemsCallback<StationItem, String> callback) {
        search(user, query, offset, limit, more, "stations", callback, StationItem::fromJson);
    }

    public static void searchArtists(NIHeartRadioGetUserInfoItem user, String query, int offset, int limit, boolean more,
                                     ItemsCallback<ArtistItem, String> callback) {
        search(user, query, offset, limit, more, "artists", callback, ArtistItem::fromJson);
    }

    public static void searchSongs(NIHeartRadioGetUserInfoItem user, String query, int offset, int limit, boolean more,
                                   ItemsCallback<SongItem, String> callback) {
        search(user, query, offset, limit, more, "tracks", callback, SongItem::fromJson);
    }

    public static void searchPodcasts(NIHeartRadioGetUserInfoItem user, String query, int offset, int limit, boolean more,
                                      ItemsCallback<TalkShowItem, String> callback) {
        search(user, query, offset, limit, more, "talkShows", callback, TalkShowItem::fromJson);
    }

    /** One search: the answer holds one array per kind ("stations", "artists", "tracks", "talkShows"). */
    private static <T> void search(NIHeartRadioGetUserInfoItem user, final String query, int offset, int limit, final boolean more,
                                   final String kind, final ItemsCallback<T, String> callback, final Parser<T> parser) {
        send(get("api/v1/catalog/search?keywords=" + encode(query) + "&startIndex=" + offset + "&maxRows=" + limit, user), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                JSONObject json = new JSONObject(body);
                List<T> items = parse(json.optJSONArray(kind), parser);
                callback.onSuccess(query, items, more);
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(query, error);
            }
        });
    }

    // ---- favorites (the user's stations) and recently played ----

    /** Loads the favorite stations of the speaker's account. */
    public static void loadFavoriteStations(String deviceUuid, int limit, int offset, boolean useCache, ListCallback<IHeartRadioLiveItem> callback) {
        loadList(offset == 0 ? "favorites:" + deviceUuid : null, get("api/v2/profile/stations?limit=" + limit + "&offset=" + offset, user(deviceUuid)),
                useCache, callback, LIVE_ITEM);
    }

    /** The same as {@link #loadFavoriteStations}. */
    public static void getFavoriteStations(String deviceUuid, int limit, int offset, boolean useCache, ListCallback<IHeartRadioLiveItem> callback) {
        loadFavoriteStations(deviceUuid, limit, offset, useCache, callback);
    }

    /** The same as {@link #loadFavoriteStations}. */
    public static void loadUserStations(String deviceUuid, int limit, int offset, boolean useCache, ListCallback<IHeartRadioLiveItem> callback) {
        loadFavoriteStations(deviceUuid, limit, offset, useCache, callback);
    }

    /** The favorite stations kept for the speaker's account, or null. */
    @SuppressWarnings("unchecked")
    public static List<IHeartRadioLiveItem> getFavoriteStations(String deviceUuid) {
        return (List<IHeartRadioLiveItem>) cache.get("favorites:" + deviceUuid);
    }

    /** The same as {@link #getFavoriteStations(String)}. */
    public static List<IHeartRadioLiveItem> getLiveStations(String deviceUuid) {
        return getFavoriteStations(deviceUuid);
    }

    /** The same as {@link #getFavoriteStations(String)}. */
    public static List<IHeartRadioLiveItem> getCachedStations(String deviceUuid) {
        return getFavoriteStations(deviceUuid);
    }

    /** The same as {@link #getFavoriteStations(String)}. */
    public static List<IHeartRadioLiveItem> getCachedMyStations(String deviceUuid) {
        return getFavoriteStations(deviceUuid);
    }

    /** The same as {@link #loadFavoriteStations}. */
    public static void loadStations(String deviceUuid, int limit, int offset, boolean useCache, ListCallback<IHeartRadioLiveItem> callback) {
        loadFavoriteStations(deviceUuid, limit, offset, useCache, callback);
    }

    /** The same as {@link #loadFavoriteStations}. */
    public static void loadMyStations(String deviceUuid, int limit, int offset, boolean useCache, ListCallback<IHeartRadioLiveItem> callback) {
        loadFavoriteStations(deviceUuid, limit, offset, useCache, callback);
    }

    /** Loads what the speaker's account played lately; the descriptions are kept for getCachedContentDescription. */
    public static void loadRecentlyPlayed(String deviceUuid, boolean useCache, final ListCallback<IHeartRadioItem2> callback) {
        loadList("recent:" + deviceUuid, get("api/v2/profile/recentlyPlayed", user(deviceUuid)), useCache, callback, new Parser<IHeartRadioItem2>() {
            @Override
            public IHeartRadioItem2 parse(JSONObject json) {
                IHeartRadioItem2 item = IHeartRadioItem2.fromJson(json);
                Map<String, String> info = new HashMap<String, String>();
                info.put("name", item.name);
                info.put("description", item.description);
                cache.put("content:" + item.contentId, info);
                return item;
            }
        });
    }

    /** Adds a station of the type (LR live, CR custom, CT talk) to the current user's favorites. */
    public static void addFavoriteStation(String stationType, String stationId, ResultCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("stationType", stationType);
        form.put("stationId", stationId);
        sendResult(post("api/v2/profile/stations", form, IHeartRadioUserManager.getInstance().getUserInfo()), callback);
    }

    /** The same as {@link #addFavoriteStation}. */
    public static void addFavorite(String stationType, String stationId, ResultCallback callback) {
        addFavoriteStation(stationType, stationId, callback);
    }

    /** Adds a live station to the favorites. */
    public static void addLiveFavorite(String stationId, ResultCallback callback) {
        addFavoriteStation("LR", stationId, callback);
    }

    /** The same as {@link #addLiveFavorite}. */
    public static void addLiveStation(String stationId, ResultCallback callback) {
        addFavoriteStation("LR", stationId, callback);
    }

    /** The same as {@link #addLiveFavorite}. */
    public static void addStation(String stationId, ResultCallback callback) {
        addFavoriteStation("LR", stationId, callback);
    }

    /** Adds a custom station to the favorites; an empty type means CR. */
    public static void addCustomStation(String stationType, String stationId, ResultCallback callback) {
        addFavoriteStation(stationType == null || stationType.length() == 0 ? "CR" : stationType, stationId, callback);
    }

    /**
     * Creates a custom station seeded by the artist; the callback's HttpResponse body is the new
     * station's id. The track and name, when given, seed it too.
     */
    public static void createStation(String artistId, String trackId, String name, ResultCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("artistId", artistId);
        if (trackId != null) {
            form.put("trackId", trackId);
        }
        if (name != null) {
            form.put("name", name);
        }
        sendResult(post("api/v2/profile/customStations", form, IHeartRadioUserManager.getInstance().getUserInfo()), callback);
    }

    /** Adds a featured (mood) station to the favorites. */
    public static void createFeaturedStation(String featuredStationId, ResultCallback callback) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("featuredStationId", featuredStationId);
        sendResult(post("api/v2/profile/featuredStations", form, IHeartRadioUserManager.getInstance().getUserInfo()), callback);
    }

    /** Removes a station from the current user's favorites; an empty type lets the service find it by id. */
    public static void deleteStation(String stationType, String stationId, ResultCallback callback) {
        String path = "api/v2/profile/stations/" + encode(stationId) + (stationType == null || stationType.length() == 0 ? "" : "?stationType=" + encode(stationType));
        sendResult(authorize(new Request.Builder().url(url(path)).delete(), IHeartRadioUserManager.getInstance().getUserInfo()).build(), callback);
    }

    /** The same as {@link #deleteStation}. */
    public static void removeStation(String stationType, String stationId, ResultCallback callback) {
        deleteStation(stationType, stationId, callback);
    }

    /** The same as {@link #deleteStation}. */
    public static void deleteFavorite(String stationType, String stationId, ResultCallback callback) {
        deleteStation(stationType, stationId, callback);
    }

    // ---- the requests ----

    private interface Answer {
        void onBody(String body) throws Exception;

        void onError(Throwable error);
    }

    private interface Parser<T> {
        T parse(JSONObject json);
    }

    private static final Parser<IHeartRadioLiveItem> LIVE_ITEM = IHeartRadioLiveItem::fromJson;

    private static final Parser<CustomRadioSource> SOURCE = CustomRadioSource::fromJson;

    private static NIHeartRadioGetUserInfoItem user(String deviceUuid) {
        NIHeartRadioGetUserInfoItem user = IHeartRadioUserManager.getInstance().getUserInfo(deviceUuid);
        return user != null ? user : IHeartRadioUserManager.getInstance().getUserInfo();
    }

    private static String url(String path) {
        return path.startsWith("http") ? path : IHeartRadioUrls.base() + path;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static Request.Builder authorize(Request.Builder builder, NIHeartRadioGetUserInfoItem user) {
        if (user != null) {
            builder.header("X-User-ID", user.profileId == null ? "" : user.profileId);
            builder.header("X-Session-ID", user.sessionId == null ? "" : user.sessionId);
        }
        return builder;
    }

    private static Request get(String path, NIHeartRadioGetUserInfoItem user) {
        return authorize(new Request.Builder().url(url(path)).get(), user).build();
    }

    private static Request post(String path, Map<String, String> form, NIHeartRadioGetUserInfoItem user) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return authorize(new Request.Builder().url(url(path)).post(body.build()), user).build();
    }

    /** Hears a finished request on the main thread: the response (any status), or the failure. */
    private interface Exchange {
        void onResponse(HttpResponse response);

        void onFailure(IOException error);
    }

    /** Sends the request and hands the response, or the failure, over on the main thread. */
    private static void call(Request request, final Exchange exchange) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        exchange.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final HttpResponse result = new HttpResponse();
                result.code = response.code();
                result.message = response.message();
                try {
                    result.body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        exchange.onResponse(result);
                    }
                });
            }
        });
    }

    private static IOException statusError(HttpResponse response) {
        return new IOException("HTTP " + response.code + " " + response.message);
    }

    private static boolean ok(HttpResponse response) {
        return response.code >= 200 && response.code < 300;
    }

    /** Sends a request whose answer is read: a 2xx answer's text goes to onBody, anything else to onError. */
    private static void send(Request request, final Answer answer) {
        call(request, new Exchange() {
            @Override
            public void onResponse(HttpResponse response) {
                if (!ok(response)) {
                    answer.onError(statusError(response));
                    return;
                }
                try {
                    answer.onBody(response.body);
                } catch (Exception e) {
                    answer.onError(e);
                }
            }

            @Override
            public void onFailure(IOException error) {
                answer.onError(error);
            }
        });
    }

    /** Sends a change; the callback gets the HttpResponse (code, message, body) of a 2xx answer, or the failure. */
    private static void sendResult(Request request, final ResultCallback callback) {
        call(request, new Exchange() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback == null) {
                    return;
                }
                if (ok(response)) {
                    callback.onSuccess(response);
                } else {
                    callback.onFailure(statusError(response));
                }
            }

            @Override
            public void onFailure(IOException error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /** The first array of the answer (see the class comment), or an empty one. */
    private static JSONArray array(String body) throws Exception {
        String text = body == null ? "" : body.trim();
        if (text.startsWith("[")) {
            return new JSONArray(text);
        }
        JSONObject json = new JSONObject(text);
        String[] keys = {"hits", "values", "items", "data", "results"};
        for (String key : keys) {
            JSONArray array = json.optJSONArray(key);
            if (array != null) {
                return array;
            }
        }
        return new JSONArray();
    }

    private static <T> List<T> parse(JSONArray array, Parser<T> parser) {
        List<T> items = new ArrayList<T>();
        if (array == null) {
            return items;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                items.add(parser.parse(json));
            }
        }
        return items;
    }

    /** An answer that is a list: kept under cacheKey (unless null) and handed to the callback with the flag. */
    private static <T> Answer listAnswer(final String cacheKey, final boolean flag, final ListCallback<T> callback, final Parser<T> parser) {
        return new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                List<T> items = parse(array(body), parser);
                if (cacheKey != null) {
                    cache.put(cacheKey, items);
                }
                if (callback != null) {
                    callback.onSuccess(items, flag);
                }
            }

            @Override
            public void onError(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    /** Answers from the kept list when useCache and one is kept (flag true), else loads it (flag false). */
    @SuppressWarnings("unchecked")
    private static <T> void loadList(String cacheKey, Request request, boolean useCache, ListCallback<T> callback, Parser<T> parser) {
        if (useCache && cache.get(cacheKey) != null) {
            if (callback != null) {
                callback.onSuccess((List<T>) cache.get(cacheKey), true);
            }
            return;
        }
        send(request, listAnswer(cacheKey, false, callback, parser));
    }

    /** As loadList, for a callback that is told the key the list was loaded for. */
    @SuppressWarnings("unchecked")
    private static <T> void loadItems(final String cacheKey, final String key, Request request, boolean useCache,
                                      final ItemsCallback<T, String> callback, final Parser<T> parser) {
        if (useCache && cache.get(cacheKey) != null) {
            callback.onSuccess(key, (List<T>) cache.get(cacheKey), true);
            return;
        }
        send(request, new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                List<T> items = parse(array(body), parser);
                cache.put(cacheKey, items);
                callback.onSuccess(key, items, false);
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(key, error);
            }
        });
    }

    /** Loads {"name": ..., "description": ...} for an id into a map, kept under cacheKey. */
    @SuppressWarnings("unchecked")
    private static void loadInfo(final String cacheKey, final String id, String path, boolean useCache,
                                 final ArtistNameCallbackBase<Map<String, String>> callback) {
        if (useCache && cache.get(cacheKey) != null) {
            callback.onSuccess(id, (Map<String, String>) cache.get(cacheKey), true);
            return;
        }
        send(get(path, null), new Answer() {
            @Override
            public void onBody(String body) throws Exception {
                JSONObject json = new JSONObject(body);
                Map<String, String> info = new HashMap<String, String>();
                info.put("name", json.optString("name"));
                info.put("description", json.optString("description"));
                cache.put(cacheKey, info);
                callback.onSuccess(id, info, false);
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailure(error, id);
            }
        });
    }

    private static void loadArtistField(String artistId, final String field, boolean useCache, final ArtistNameCallbackBase<String> callback) {
        loadInfo("artist:" + artistId, artistId, "api/v1/catalog/artist/" + encode(artistId), useCache,
                new ArtistNameCallbackBase<Map<String, String>>() {
                    @Override
                    public void onSuccess(String id, Map<String, String> info, boolean fromCache) {
                        callback.onSuccess(id, info.get(field), fromCache);
                    }

                    @Override
                    public void onFailure(Throwable error, String id) {
                        callback.onFailure(error, id);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private static String infoField(String cacheKey, String field) {
        Object info = cache.get(cacheKey);
        return info instanceof Map ? ((Map<String, String>) info).get(field) : null;
    }
}
