package com.galsaza.action.tidal;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zentalia.lpmstidal.utils.TidalHttpClient;
import com.zentalia.lpmstidal.utils.TidalUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The TIDAL API calls of the browse pages: section lists (featured, discovery, rising, genres,
 * moods), the items of a section, of an artist, album or playlist, the user's favourites and
 * playlists, search, and changes to favourites and playlists. Addresses come from
 * {@link TidalUrlBuilder}; answers are parsed into this part's model and handed to the callback on
 * the main thread.
 */
public class SearchApi {

    /** Told the answer of a change (its body, or the playlist's ETag) or the failure. */
    public interface TidalActionCallback {
        void onSuccess(String result);

        /** Failures are ignored unless a caller wants to hear of them. */
        default void onFailure(Throwable error) {
        }
    }

    /** Told the entries of a section list, or the failure. */
    public interface TidalResultCallback {
        void onSuccess(List<TiDalMainBaseItem> items);

        /** Failures are ignored unless a caller wants to hear of them. */
        default void onFailure(Throwable error) {
        }
    }

    /** Told the kind, the total count on the server and one page of items, or the failure. */
    public interface TidalTracksCallback {
        void onSuccess(String type, int total, List<TiDalTracksBaseItem> items);

        /** Failures are ignored unless a caller wants to hear of them. */
        default void onFailure(Throwable error) {
        }
    }

    // ---- section lists ----

    /** The sections of the discovery page. */
    public static void requestMainItems(TidalResultCallback callback) {
        requestSections("discovery", "320x214", callback);
    }

    /** The sections of the What's New page. */
    public static void fetchWhatsNew(TidalResultCallback callback) {
        requestSections("featured", "320x214", callback);
    }

    /** The sections of the TIDAL Rising page. */
    public static void loadMainList(TidalResultCallback callback) {
        requestSections("rising", "320x214", callback);
    }

    /** The genres, with pictures of the given size. */
    public static void fetchGenres(String imageSize, TidalResultCallback callback) {
        requestSections("genres", imageSize, callback);
    }

    /** The moods that playlists are grouped by, with pictures of the given size. */
    public static void getPlaylists(String imageSize, TidalResultCallback callback) {
        requestSections("moods", imageSize, callback);
    }

    private static void requestSections(String category, final String imageSize, final TidalResultCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + category, 0, 0);
        get(url, null, new Answer() {
            @Override
            public void onBody(String body, String eTag) {
                List<TiDalMainBaseItem> items = new ArrayList<>();
                JsonElement root = JsonParser.parseString(body);
                JsonArray array = root.isJsonArray() ? root.getAsJsonArray() : array(root.getAsJsonObject(), "items");
                if (array != null) {
                    for (JsonElement e : array) {
                        JsonObject o = e.getAsJsonObject();
                        TiDalMainBaseItem item = new TiDalMainBaseItem();
                        item.name = str(o, "name");
                        item.path = str(o, "path");
                        item.imgUrl = imageUrl(str(o, "image"), imageSize);
                        item.hasPlaylists = bool(o, "hasPlaylists");
                        item.hasArtists = bool(o, "hasArtists");
                        item.hasAlbums = bool(o, "hasAlbums");
                        item.hasTracks = bool(o, "hasTracks");
                        items.add(item);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(items);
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

    // ---- item lists ----

    /** One page of a section's items of a kind: e.g. ("featured", "new", "albums"). */
    public static void requestTracks(String category, String path, String type, String imageSize, int offset,
                                     int limit, TidalTracksCallback callback) {
        loadList(TidalUrlBuilder.buildUrl(category, path, type, offset, limit), null, type, imageSize, callback);
    }

    /**
     * One page of what belongs to an artist, album or playlist: its tracks (filter empty), an
     * artist's top tracks (filter "Tracks") or its albums of a kind (filter "ALBUMS",
     * "EPSANDSINGLES", "COMPILATIONS"), answered under the filter asked for (the kind when empty),
     * by which the callers tell their sections apart.
     */
    public static void getArtistItems(String type, String id, String imageSize, String filter, int offset, int limit,
                                      TidalTracksCallback callback) {
        String url;
        String kind;
        if (TextUtils.isEmpty(filter)) {
            url = TidalUrls.API_BASE + type + "/" + id + "/tracks";
            kind = "tracks";
        } else if ("tracks".equalsIgnoreCase(filter)) {
            url = TidalUrls.API_BASE + type + "/" + id + "/toptracks";
            kind = "tracks";
        } else {
            url = TidalUrls.API_BASE + type + "/" + id + "/albums?filter=" + filter;
            kind = "albums";
        }
        loadList(TidalUrlBuilder.page(url, offset, limit), null, kind, imageSize, new TidalTracksCallback() {
            @Override
            public void onSuccess(String type, int total, List<TiDalTracksBaseItem> items) {
                callback.onSuccess(TextUtils.isEmpty(filter) ? type : filter, total, items);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** One page of the tracks of a playlist or album: e.g. ("albums", "320x320", id). */
    public static void loadTracks(String type, String imageSize, String id, int offset, int limit,
                                  TidalTracksCallback callback) {
        loadList(TidalUrlBuilder.buildUrl(type, id, offset, limit), null, "tracks", imageSize, callback);
    }

    /**
     * One page of the user's own playlists (type "playlists") or favourites of a kind ("albums",
     * "artists", "tracks").
     */
    public static void getFavorites(String userId, String type, String sessionId, String imageSize, int offset,
                                    int limit, TidalTracksCallback callback) {
        String url = "playlists".equalsIgnoreCase(type)
                ? TidalUrls.API_BASE + "users/" + userId + "/playlists"
                : TidalUrls.API_BASE + "users/" + userId + "/favorites/" + type;
        loadList(TidalUrlBuilder.page(url, offset, limit), sessionId, type, imageSize, callback);
    }

    /** All of the user's own playlists or favourites of a kind, as {@link #getFavorites} with paging. */
    public static void getFavorites(String userId, String sessionId, String type, String imageSize,
                                    TidalTracksCallback callback) {
        getFavorites(userId, type, sessionId, imageSize, 0, 999, callback);
    }

    /** One page of what matches the keyword, of one kind ("tracks", "albums", "artists", "playlists"). */
    public static void search(String keyword, String type, String imageSize, int offset, int limit,
                              TidalTracksCallback callback) {
        String url = TidalUrls.API_BASE + "search/" + type + "?query=" + TidalUrlBuilder.encode(keyword);
        loadList(TidalUrlBuilder.page(url, offset, limit), null, type, imageSize, callback);
    }

    private static void loadList(String url, String sessionId, final String type, final String imageSize,
                                 final TidalTracksCallback callback) {
        get(url, sessionId, new Answer() {
            @Override
            public void onBody(String body, String eTag) {
                JsonObject root = JsonParser.parseString(body).getAsJsonObject();
                int total = root.has("totalNumberOfItems") ? root.get("totalNumberOfItems").getAsInt() : 0;
                List<TiDalTracksBaseItem> items = new ArrayList<>();
                JsonArray array = array(root, "items");
                if (array != null) {
                    for (JsonElement e : array) {
                        JsonObject o = e.getAsJsonObject();
                        if (o.has("item") && o.get("item").isJsonObject()) {
                            o = o.getAsJsonObject("item");
                        }
                        items.add(parseItem(o, type, imageSize));
                    }
                }
                if (callback != null) {
                    callback.onSuccess(type, total, items);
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

    /** A track, album, artist or playlist answer as a list item (a playlist keeps its uuid). */
    static TiDalTracksBaseItem parseItem(JsonObject o, String type, String imageSize) {
        TiDalTracksBaseItem item;
        if (o.has("uuid")) {
            TiDalPlaylistsTracksItem playlist = new TiDalPlaylistsTracksItem();
            playlist.uuid = str(o, "uuid");
            playlist.mtype = str(o, "type");
            playlist.id = playlist.uuid;
            String image = str(o, "squareImage");
            playlist.albumArtURI = imageUrl(TextUtils.isEmpty(image) ? str(o, "image") : image, imageSize);
            item = playlist;
        } else {
            item = new TiDalTracksBaseItem();
            item.song_id = num(o, "id");
            item.id = str(o, "id");
        }
        item.title = o.has("title") ? str(o, "title") : str(o, "name");
        item.name = item.title;
        item.duration = num(o, "duration") * 1000;
        item.track = (int) num(o, "numberOfTracks");
        item.path = type;
        JsonObject artist = o.has("artist") && o.get("artist").isJsonObject() ? o.getAsJsonObject("artist") : null;
        JsonArray artists = array(o, "artists");
        if (artist == null && artists != null && artists.size() > 0) {
            artist = artists.get(0).getAsJsonObject();
        }
        if (artist != null) {
            item.artist = str(artist, "name");
            item.Singer_ID = num(artist, "id");
        } else if (o.has("picture")) {
            item.artist = item.title;
            item.Singer_ID = item.song_id;
            item.albumArtURI = imageUrl(str(o, "picture"), imageSize);
        }
        if (o.has("album") && o.get("album").isJsonObject()) {
            JsonObject album = o.getAsJsonObject("album");
            item.album = str(album, "title");
            item.album_id = num(album, "id");
            item.albumArtURI = imageUrl(str(album, "cover"), imageSize);
        } else if (o.has("cover") || "albums".equalsIgnoreCase(type)) {
            item.album = item.title;
            item.album_id = item.song_id;
            item.albumArtURI = imageUrl(str(o, "cover"), imageSize);
        }
        return item;
    }

    // ---- changes ----

    /** Adds an item to the user's favourites of a kind: key is the form field, e.g. "trackId". */
    public static void addFavorite(String userId, String type, String key, String id, String sessionId,
                                   TidalActionCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + "users/" + userId + "/favorites/" + type, 0, 0);
        send("POST", url, sessionId, new FormBody.Builder().add(key, id).build(), null, callback);
    }

    /** Removes an item from the user's favourites of a kind. */
    public static void deleteFavorite(String userId, String type, String id, String sessionId,
                                      TidalActionCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + "users/" + userId + "/favorites/" + type + "/" + id, 0, 0);
        send("DELETE", url, sessionId, null, null, callback);
    }

    /** Creates a playlist of the user with the name; the callback gets the new playlist's answer. */
    public static void createPlaylist(String userId, String name, String sessionId, TidalActionCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + "users/" + userId + "/playlists", 0, 0);
        send("POST", url, sessionId, new FormBody.Builder().add("title", name).add("description", "").build(), null,
                callback);
    }

    /**
     * Adds tracks (comma-separated ids) to a playlist at the index; eTag is the playlist's current
     * ETag from {@link #getPlaylistETag}, which TIDAL requires for changes.
     */
    public static void addTrackToPlaylist(String uuid, String trackIds, int toIndex, String sessionId, String eTag,
                                          TidalActionCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + "playlists/" + uuid + "/tracks", 0, 0);
        RequestBody body = new FormBody.Builder().add("trackIds", trackIds).add("toIndex", String.valueOf(toIndex)).build();
        send("POST", url, sessionId, body, eTag, callback);
    }

    /** Removes the track at the index from a playlist; eTag as for {@link #addTrackToPlaylist}. */
    public static void deletePlaylistTrack(String uuid, int index, String sessionId, String eTag,
                                           TidalActionCallback callback) {
        String url = TidalUrlBuilder.page(TidalUrls.API_BASE + "playlists/" + uuid + "/tracks/" + index, 0, 0);
        send("DELETE", url, sessionId, null, eTag, callback);
    }

    /** Reads a playlist's current ETag, handed to the callback. */
    public static void getPlaylistETag(String type, String uuid, int offset, int limit, final TidalActionCallback callback) {
        get(TidalUrlBuilder.page(TidalUrls.API_BASE + type + "/" + uuid, offset, limit), null, new Answer() {
            @Override
            public void onBody(String body, String eTag) {
                if (callback != null) {
                    callback.onSuccess(eTag == null ? "" : eTag);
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

    /** Reads an artist's picture address (320x320), handed to the callback. */
    public static void getArtistImage(String artistId, final TidalActionCallback callback) {
        get(TidalUrlBuilder.page(TidalUrls.API_BASE + "artists/" + artistId, 0, 0), null, new Answer() {
            @Override
            public void onBody(String body, String eTag) {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                if (callback != null) {
                    callback.onSuccess(imageUrl(str(o, "picture"), "320x320"));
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

    // ---- transport ----

    /** Told a successful answer's body and ETag header, or the failure. */
    private interface Answer {
        void onBody(String body, String eTag) throws Exception;

        void onError(Throwable error);
    }

    private static void get(String url, String sessionId, Answer answer) {
        enqueue(request(url, sessionId, null).get().build(), answer);
    }

    private static void send(String method, String url, String sessionId, RequestBody body, String eTag,
                             final TidalActionCallback callback) {
        if (body == null && !"DELETE".equals(method)) {
            body = new FormBody.Builder().build();
        }
        Request.Builder builder = request(url, sessionId, eTag).method(method, body);
        enqueue(builder.build(), new Answer() {
            @Override
            public void onBody(String result, String tag) {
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

    /** A request carrying the session (the given one, else the signed-in account's) and the ETag. */
    private static Request.Builder request(String url, String sessionId, String eTag) {
        Request.Builder builder = new Request.Builder().url(url);
        if (TextUtils.isEmpty(sessionId)) {
            TiDalGetUserInfoItem info = TidalAccountManager.getInstance().getUserInfo();
            sessionId = info == null ? "" : info.sessionId;
        }
        if (!TextUtils.isEmpty(sessionId)) {
            builder.addHeader("X-Tidal-SessionId", sessionId);
        }
        if (!TextUtils.isEmpty(eTag)) {
            builder.addHeader("If-None-Match", eTag);
        }
        return builder;
    }

    private static void enqueue(Request request, final Answer answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        TidalHttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> answer.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                try {
                    ResponseBody body = response.body();
                    text = body == null ? "" : body.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                response.close();
                main.post(() -> {
                    try {
                        if (!response.isSuccessful()) {
                            answer.onError(new IOException("HTTP " + response.code() + " " + text));
                            return;
                        }
                        answer.onBody(text, response.header("ETag"));
                    } catch (Exception e) {
                        answer.onError(e);
                    }
                });
            }
        });
    }

    // ---- JSON helpers ----

    /** TIDAL's image id "ab-cd-..." as its picture address of the size, e.g. "320x320"; empty for no id. */
    static String imageUrl(String imageId, String size) {
        if (TextUtils.isEmpty(imageId)) {
            return "";
        }
        return "https://resources.tidal.com/images/" + imageId.replace("-", "/") + "/"
                + (TextUtils.isEmpty(size) ? "320x320" : size) + ".jpg";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
