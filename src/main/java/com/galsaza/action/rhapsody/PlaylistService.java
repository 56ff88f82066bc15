/*
 * Talks to a remote music service over HTTP: each public method builds an address under
 * RhapsodyUrls.base() and hands it to getList, getItem, send or request. request enqueues the call
 * on a shared OkHttp client, reads the whole body on OkHttp's thread and posts the result or the
 * failure to the main looper, so every callback runs on the UI thread. getList turns the answer
 * into model objects by finding the array under a key anywhere in the JSON (findArray), and it
 * records the raw answer text per address in a static map so that a later call with useCache can
 * replay it without the network. The library loaders wrap their callbacks with keep, which stores
 * the loaded list per user key in one of four static maps; the plain getters read those maps at
 * once, so they only return something after a load has succeeded. All of this state is static and
 * shared by every caller in the process.
 */
package com.galsaza.action.rhapsody;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyArtist2;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyGenre;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.model.rhapsody.RhapsodyStation;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Napster API client. It asks the service at the addresses under {@link RhapsodyUrls#base()}
 * (catalog requests carry {@link RhapsodyConfig#catalogParam}), parses the JSON answers into the
 * part's model and hands them to the callbacks on the main thread. The user's library lists it
 * last loaded are kept per account key, so that the options menu can tell at once whether an item
 * is in the library; a request asked to use the cache answers from the last same request.
 */
public class PlaylistService {

    /** The source name queues are sent under; FragRhapsodyBase keeps it in step with the mode. */
    public static String sourceName = "Rhapsody";

    /**
     * Media type given to every request body that request builds, so the service reads the bodies
     * as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all calls, so OkHttp can reuse its connection pool and dispatcher threads
     * across requests.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * Every callback is posted through this handler, which moves results off OkHttp's worker
     * threads onto the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Maps each final address, after catalog() has been applied, to the raw text of the last
     * answer that getList parsed without error; guarded by synchronizing on the map itself, and
     * nothing in this class removes entries.
     */
    private static final Map<String, String> answers = new HashMap<>();
    /**
     * Each of these four maps holds, per user key, the list from the last successful load through
     * keep; a later load of another page replaces the whole entry rather than adding to it.
     */
    private static final Map<String, List<RhapsodyTrack>> libraryTracks = new HashMap<>();
    private static final Map<String, List<RhapsodyTrack>> favoriteTracks = new HashMap<>();
    private static final Map<String, List<RhapsodyArtist>> libraryArtists = new HashMap<>();
    private static final Map<String, List<RhapsodyAlbum>> libraryAlbums = new HashMap<>();

    /** Turns the array of an answer into model objects. */
    private interface Parser<T> {
        /**
         * The array may be null when findArray finds nothing under the key, and it is passed on as
         * is.
         */
        List<T> parse(JSONArray array);
    }

    /** Told the answer (whole, then its text), or why there is none. */
    private interface AnswerCallback {
        /**
         * A no-op by default so that only send has to look at the whole response; request calls it
         * before onAnswer, and only for answers fetched from the network.
         */
        default void onResponse(HttpResponse response) {
        }

        /**
         * Anything thrown here is caught by request or deliver and handed to onFailure on the main
         * thread, which is how parse errors become failures.
         */
        void onAnswer(String body) throws Exception;

        /**
         * Gets an IOException for network errors and non-2xx statuses, or whatever onAnswer or
         * onResponse threw.
         */
        void onFailure(Throwable error);
    }

    // ------------------------------------------------------------------ the user's library

    /** The library tracks last loaded for the account (null before the first load). */
    public static List<RhapsodyTrack> getTracks(String userKey, int limit, int offset) {
        // Reads only the stored map entry; no request is made, so this is null until
        // getLibraryTracks has succeeded for the same key.
        return libraryTracks.get(userKey);
    }

    /** The favorite tracks last loaded for the account (null before the first load). */
    public static List<RhapsodyTrack> getFavorites(String userKey, int limit, int offset) {
        return favoriteTracks.get(userKey);
    }

    /** The library artists last loaded for the account (null before the first load). */
    public static List<RhapsodyArtist> getArtists(String userKey) {
        return libraryArtists.get(userKey);
    }

    /** The library albums last loaded for the account (null before the first load). */
    public static List<RhapsodyAlbum> getAlbums(String userKey) {
        return libraryAlbums.get(userKey);
    }

    /**
     * The format arguments are filled in order, limit first and offset second; the parsed tracks
     * are stored under userKey before the caller's callback runs.
     */
    public static void getLibraryTracks(final String userKey, int limit, int offset,
                                        final RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback, boolean useCache) {
        getList(String.format(RhapsodyApi.getLibraryTracksUrl(), limit, offset), "tracks", RhapsodyTrack::listFromJson,
                keep(libraryTracks, userKey, callback), useCache);
    }

    /**
     * Same flow as getLibraryTracks, but the list is kept in favoriteTracks, which getFavorites
     * reads.
     */
    public static void getFavoriteTracks(final String userKey, int limit, int offset,
                                         final RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback, boolean useCache) {
        getList(String.format(RhapsodyApi.getFavoriteTracksUrl(), limit, offset), "tracks", RhapsodyTrack::listFromJson,
                keep(favoriteTracks, userKey, callback), useCache);
    }

    /**
     * Always fetched fresh (useCache is false), yet still stored, so getArtists(userKey) sees the
     * result afterwards.
     */
    public static void getLibraryArtists(String userKey, RhapsodyCallbacks.ListCallback<RhapsodyArtist> callback) {
        getList(RhapsodyUrls.base() + "me/library/artists?limit=200", "artists", RhapsodyArtist::listFromJson,
                keep(libraryArtists, userKey, callback), false);
    }

    /**
     * Capped at 200 albums in one request; with useCache a repeated call replays the stored answer
     * and keep stores the re-parsed list again.
     */
    public static void getLibraryAlbums(String userKey, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback, boolean useCache) {
        getList(RhapsodyUrls.base() + "me/library/albums?limit=200", "albums", RhapsodyAlbum::listFromJson,
                keep(libraryAlbums, userKey, callback), useCache);
    }

    public static void getArtistAlbums(String userKey, String artistId, int limit, int offset,
                                       RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        // Not passed through keep, so the result is not remembered for the account.
        getList(RhapsodyUrls.base() + "me/library/artists/" + artistId + "/albums?limit=" + limit + "&offset=" + offset,
                "albums", RhapsodyAlbum::listFromJson, callback, false);
    }

    public static void getFavoriteStations(String userKey, RhapsodyCallbacks.ListCallback<RhapsodyStation> callback) {
        // The filter makes the favorites answer carry stations, which are parsed from the
        // "stations" array.
        getList(RhapsodyUrls.base() + "me/favorites?filter=station", "stations", RhapsodyStation::stationsFromJson,
                callback, false);
    }

    public static void getListeningHistory(String userKey, RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback) {
        // The address comes from RhapsodyApi and is used without format arguments.
        getList(RhapsodyApi.getListeningHistoryUrl(), "tracks", RhapsodyTrack::listFromJson, callback, false);
    }

    /** Asks whether the track is a favorite; the callback gets the {@link HttpResponse}. */
    public static void getTrackStatus(String userKey, String trackId, ResultCallback callback) {
        // A null body makes this a plain GET; the raw answer arrives in the HttpResponse, and the
        // caller reads the status from it.
        send("GET", RhapsodyUrls.base() + "me/favorites/status?ids=" + trackId, null, callback);
    }

    public static void addAlbumToLibrary(String userKey, String id, ResultCallback callback) {
        // POST is sent with an empty string rather than null because OkHttp refuses a POST without
        // a request body; the empty string becomes a zero-length JSON body.
        send("POST", RhapsodyUrls.base() + "me/library/tracks?id=" + id, "", callback);
    }

    public static void removeAlbumFromLibrary(String userKey, String id, ResultCallback callback) {
        // DELETE may go without a body, so null is passed.
        send("DELETE", RhapsodyUrls.base() + "me/library/tracks/" + id, null, callback);
    }

    public static void addAlbumToFavorites(String userKey, Context context, String id, ResultCallback callback) {
        // Sends {"favorites":[{"id":...}]} with the id quoted and escaped by JSONObject.quote.
        send("POST", RhapsodyUrls.base() + "me/favorites", favoritesBody(id), callback);
    }

    public static void removeAlbumFromFavorites(String userKey, String id, ResultCallback callback) {
        send("DELETE", RhapsodyUrls.base() + "me/favorites/" + id, null, callback);
    }

    public static void addStation(String userKey, String id, ResultCallback callback) {
        // Uses the same favorites body and endpoint as addAlbumToFavorites.
        send("POST", RhapsodyUrls.base() + "me/favorites", favoritesBody(id), callback);
    }

    public static void addStationToMyStations(String userKey, String id, ResultCallback callback) {
        // The id is escaped by JSONObject.quote, so quotes or backslashes in it cannot break the
        // JSON body.
        send("POST", RhapsodyUrls.base() + "me/stations", "{\"stations\":[{\"id\":" + JSONObject.quote(id) + "}]}", callback);
    }

    public static void followAlbum(String userKey, String id, ResultCallback callback) {
        // Empty string body for the same reason as addAlbumToLibrary: OkHttp needs a body on POST.
        send("POST", RhapsodyUrls.base() + "me/library/albums?id=" + id, "", callback);
    }

    public static void removeAlbumFromMyAlbums(String userKey, String id, ResultCallback callback) {
        send("DELETE", RhapsodyUrls.base() + "me/library/albums/" + id, null, callback);
    }

    // ------------------------------------------------------------------ playlists

    public static void getPlaylists(String userKey, RhapsodyCallbacks.ListCallback<Playlist> callback, boolean useCache) {
        // Up to 200 playlists in one call; with useCache the last same answer serves.
        getList(RhapsodyUrls.base() + "me/library/playlists?limit=200", "playlists", Playlist::listFromJson,
                callback, useCache);
    }

    /** Creates the playlist; the callback gets it as the service answered it. */
    public static void createPlaylist(String userKey, String name, final RhapsodyCallbacks.ItemCallback<Playlist> callback) {
        // JSONObject.quote escapes the name, e.g. My "Mix" becomes "My \"Mix\"" inside the JSON.
        String body = "{\"playlists\":{\"name\":" + JSONObject.quote(name) + "}}";
        request("POST", RhapsodyUrls.base() + "me/library/playlists", body, new AnswerCallback() {
            @Override
            public void onAnswer(String answer) throws Exception {
                // findArray looks through nested objects too; an answer with no playlist throws,
                // and request turns that throw into callback.onFailure.
                List<Playlist> list = Playlist.listFromJson(findArray(new JSONObject(answer), "playlists"));
                if (list.isEmpty()) {
                    throw new IOException("no playlist in the answer");
                }
                callback.onSuccess(list.get(0));
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public static void deletePlaylist(String userKey, String playlistId, ResultCallback callback) {
        // A null body is sent, since DELETE needs none.
        send("DELETE", RhapsodyUrls.base() + "me/library/playlists/" + playlistId, null, callback);
    }

    public static void addTrackToPlaylist(String userKey, String trackId, String playlistId, ResultCallback callback) {
        // Wraps the single id in a list so the body has the same {"tracks":[...]} form as the
        // many-track version.
        List<String> ids = new ArrayList<>();
        ids.add(trackId);
        send("POST", RhapsodyUrls.base() + "me/library/playlists/" + playlistId + "/tracks", tracksBody(ids), callback);
    }

    public static void addTracksToPlaylist(String userKey, List<RhapsodyTrack> tracks, String playlistId, ResultCallback callback) {
        // Sends every track's id in the given order; a null list gives an empty tracks array.
        send("POST", RhapsodyUrls.base() + "me/library/playlists/" + playlistId + "/tracks", tracksBody(ids(tracks)), callback);
    }

    /** Replaces the playlist's tracks with the given ones. */
    public static void setPlaylistTracks(String userKey, List<RhapsodyTrack> tracks, String playlistId, ResultCallback callback) {
        // PUT replaces the playlist's tracks with exactly this list, unlike the POST used to
        // append tracks.
        send("PUT", RhapsodyUrls.base() + "me/library/playlists/" + playlistId + "/tracks", tracksBody(ids(tracks)), callback);
    }

    /** Empties the playlist. */
    public static void clearPlaylistTracks(String userKey, String playlistId, ResultCallback callback) {
        // A PUT with {"tracks":[]} leaves the playlist empty.
        send("PUT", RhapsodyUrls.base() + "me/library/playlists/" + playlistId + "/tracks", tracksBody(new ArrayList<String>()), callback);
    }

    public static void getPlaylistTracks(String playlistId, RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback, boolean useCache) {
        // Capped at 200 tracks in one request.
        getList(RhapsodyUrls.base() + "playlists/" + playlistId + "/tracks?limit=200", "tracks", RhapsodyTrack::listFromJson,
                callback, useCache);
    }

    // ------------------------------------------------------------------ the catalog

    /** The artist's first biography text. */
    public static void fetchBio(String artistId, final RhapsodyCallbacks.ItemCallback<String> callback) {
        // catalog() is applied here because request, unlike getList, does not add the catalog
        // parameter.
        request("GET", catalog(RhapsodyUrls.base() + "artists/" + artistId + "/bios"), null, new AnswerCallback() {
            @Override
            public void onAnswer(String answer) throws Exception {
                JSONArray bios = findArray(new JSONObject(answer), "bios");
                // optJSONObject(0) gives null for an empty array, so a missing or empty bios list
                // yields "" instead of a failure.
                JSONObject first = bios == null ? null : bios.optJSONObject(0);
                // optString also gives "" when the first bio has no "bio" field.
                callback.onSuccess(first == null ? "" : first.optString("bio"));
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public static void fetchArtist(String artistId, RhapsodyCallbacks.ItemCallback<RhapsodyArtist> callback) {
        // getItem fails with "empty answer" when the artists array is empty or missing.
        getItem(RhapsodyUrls.base() + "artists/" + artistId, "artists", RhapsodyArtist::listFromJson, callback);
    }

    public static void fetchTopTracks(String artistId, int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback) {
        // Fetched fresh on every call; nothing is stored.
        getList(RhapsodyUrls.base() + "artists/" + artistId + "/tracks/top?limit=" + limit + "&offset=" + offset,
                "tracks", RhapsodyTrack::listFromJson, callback, false);
    }

    public static void fetchAlbums(String artistId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        // Only a limit is sent; no offset is given.
        getList(RhapsodyUrls.base() + "artists/" + artistId + "/albums?limit=" + limit, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    /** The artist's similar artists, split into the four groups of the artist page. */
    public static void fetchSimilarArtists(String artistId, final RhapsodyCallbacks.ItemCallback<RhapsodyArtist2> callback) {
        // Asks for 16 similar artists; RhapsodyArtist2.fromList makes the single item handed to
        // the caller from them.
        getList(RhapsodyUrls.base() + "artists/" + artistId + "/similar?limit=16", "artists", RhapsodyArtist::listFromJson,
                new RhapsodyCallbacks.ListCallback<RhapsodyArtist>() {
                    @Override
                    public void onSuccess(List<RhapsodyArtist> list) {
                        callback.onSuccess(RhapsodyArtist2.fromList(list));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        callback.onFailure(error);
                    }
                }, false);
    }

    public static void fetchGenre(String genreId, final RhapsodyCallbacks.ItemCallback<RhapsodyGenre> callback) {
        // catalog() is added by hand because request does not add it.
        request("GET", catalog(RhapsodyUrls.base() + "genres/" + genreId), null, new AnswerCallback() {
            @Override
            public void onAnswer(String answer) throws Exception {
                JSONArray genres = findArray(new JSONObject(answer), "genres");
                JSONObject first = genres == null ? null : genres.optJSONObject(0);
                // A missing genres array or an empty one becomes an IOException, which request
                // reports through onFailure.
                if (first == null) {
                    throw new IOException("no genre in the answer");
                }
                callback.onSuccess(RhapsodyGenre.fromJson(first));
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** The post; the callback gets it with the id it was asked for. */
    public static void getPost(final String postId, final RhapsodyCallbacks.KeyedCallback<RhapsodyPost, String> callback, boolean useCache) {
        // Goes through getList, so useCache can replay the last answer for this post's address.
        getList(RhapsodyUrls.base() + "posts/" + postId, "posts", RhapsodyPost::listFromJson,
                keyed(postId, callback), useCache);
    }

    /** The album; the callback gets it with the id it was asked for. */
    public static void getAlbum(final String albumId, final RhapsodyCallbacks.KeyedCallback<RhapsodyAlbum, String> callback) {
        // keyed reports the albumId with both success and failure, so callers can match answers to
        // requests.
        getList(RhapsodyUrls.base() + "albums/" + albumId, "albums", RhapsodyAlbum::listFromJson,
                keyed(albumId, callback), false);
    }

    public static void getTrack(String trackId, RhapsodyCallbacks.ItemCallback<RhapsodyTrack> callback) {
        // Returns the first track of the answer; an empty answer is a failure.
        getItem(RhapsodyUrls.base() + "tracks/" + trackId, "tracks", RhapsodyTrack::listFromJson, callback);
    }

    /**
     * Searches one type ("artist", "track", "album" or "playlist") for the query; the callback
     * gets the results with the type and query.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void search(int limit, final String query, final String type, final RhapsodyCallbacks.SearchResultCallback callback) {
        // Builds the address from the query and type exactly as given, with per_type_limit set to
        // limit.
        String url = RhapsodyUrls.base() + "search?query=" + query + "&type=" + type + "&per_type_limit=" + limit;
        request("GET", catalog(url), null, new AnswerCallback() {
            @Override
            public void onAnswer(String answer) throws Exception {
                JSONObject json = new JSONObject(answer);
                // A raw List because the element type depends on the type string.
                List list;
                // Any type other than artist, album or playlist, "track" included, is parsed as
                // tracks.
                if ("artist".equals(type)) {
                    list = RhapsodyArtist.listFromJson(findArray(json, "artists"));
                } else if ("album".equals(type)) {
                    list = RhapsodyAlbum.listFromJson(findArray(json, "albums"));
                } else if ("playlist".equals(type)) {
                    list = Playlist.listFromJson(findArray(json, "playlists"));
                } else {
                    list = RhapsodyTrack.listFromJson(findArray(json, "tracks"));
                }
                // The caller gets the type and query back with the list, so it can tell which
                // search the results belong to.
                callback.onSearchResult(list, type, query);
            }

            @Override
            public void onFailure(Throwable error) {
                // Failures report the type but not the query.
                callback.onSearchError(error, type);
            }
        });
    }

    public static void loadTagPlaylists(String tagId, int limit, RhapsodyCallbacks.ListCallback<Playlist> callback) {
        // Playlists under a tag, limited to limit items, fetched fresh each time.
        getList(RhapsodyUrls.base() + "tags/" + tagId + "/playlists?limit=" + limit, "playlists", Playlist::listFromJson,
                callback, false);
    }

    public static void loadGenreNewReleases(String genreId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        // New albums for a genre, fetched fresh; nothing is stored.
        getList(RhapsodyUrls.base() + "genres/" + genreId + "/albums/new?limit=" + limit, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    public static void loadGenreFeatured(String genreId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyPost> callback) {
        getList(RhapsodyUrls.base() + "genres/" + genreId + "/posts?limit=" + limit, "posts", RhapsodyPost::listFromJson,
                callback, false);
    }

    public static void loadGenrePopular(String genreId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        getList(RhapsodyUrls.base() + "genres/" + genreId + "/albums/top?limit=" + limit, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    public static void loadGenreStations(String genreId, RhapsodyCallbacks.ListCallback<RhapsodyStation> callback) {
        // No limit is sent for genre stations.
        getList(RhapsodyUrls.base() + "genres/" + genreId + "/stations", "stations", RhapsodyStation::stationsFromJson,
                callback, false);
    }

    public static void loadPosts(String tagId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyPost> callback) {
        // Posts under a tag, fetched fresh each time.
        getList(RhapsodyUrls.base() + "tags/" + tagId + "/posts?limit=" + limit, "posts", RhapsodyPost::listFromJson,
                callback, false);
    }

    public static void getNewReleases(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        // Paged by limit and offset; each page is a separate request.
        getList(RhapsodyUrls.base() + "albums/new?limit=" + limit + "&offset=" + offset, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    /** The top albums. */
    public static void loadAlbums(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        getList(RhapsodyUrls.base() + "albums/top?limit=" + limit + "&offset=" + offset, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    public static void fetchStaffPicks(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyAlbum> callback) {
        getList(RhapsodyUrls.base() + "albums/picks?limit=" + limit + "&offset=" + offset, "albums", RhapsodyAlbum::listFromJson,
                callback, false);
    }

    /** The album's tracks. */
    public static void loadAlbumTracks(String userKey, String albumId, boolean useCache,
                                       RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback) {
        // userKey plays no part in the address; with useCache the last same answer serves.
        getList(RhapsodyUrls.base() + "albums/" + albumId + "/tracks", "tracks", RhapsodyTrack::listFromJson,
                callback, useCache);
    }

    /** The top artists. */
    public static void getArtists(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyArtist> callback) {
        // Top artists; this overload does not touch the libraryArtists map.
        getList(RhapsodyUrls.base() + "artists/top?limit=" + limit + "&offset=" + offset, "artists", RhapsodyArtist::listFromJson,
                callback, false);
    }

    public static void getArtistsByGenre(String genreId, int limit, RhapsodyCallbacks.ListCallback<RhapsodyArtist> callback) {
        getList(RhapsodyUrls.base() + "genres/" + genreId + "/artists/top?limit=" + limit, "artists", RhapsodyArtist::listFromJson,
                callback, false);
    }

    /** The tracks at a Napster address (a list a page plays from). */
    public static void getTracks(String url, RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback) {
        // The address is used as given, with only the catalog parameter added by getList.
        getList(url, "tracks", RhapsodyTrack::listFromJson, callback, false);
    }

    /** The top tracks. */
    public static void requestTracks(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyTrack> callback) {
        getList(RhapsodyUrls.base() + "tracks/top?limit=" + limit + "&offset=" + offset, "tracks", RhapsodyTrack::listFromJson,
                callback, false);
    }

    /** The editorial posts. */
    public static void requestPosts(int limit, int offset, RhapsodyCallbacks.ListCallback<RhapsodyPost> callback) {
        getList(RhapsodyUrls.base() + "posts?limit=" + limit + "&offset=" + offset, "posts", RhapsodyPost::listFromJson,
                callback, false);
    }

    /** The browse categories (the genres). */
    public static void requestCategories(RhapsodyCallbacks.ListCallback<RhapsodyCategory> callback) {
        // Parsed from the "genres" array into RhapsodyCategory objects.
        getList(RhapsodyUrls.base() + "genres", "genres", RhapsodyCategory::listFromJson, callback, false);
    }

    // ------------------------------------------------------------------ requests

    /** Loads a list and parses the array under key; with useCache the last same answer serves. */
    private static <T> void getList(final String url, final String key, final Parser<T> parser,
                                    final RhapsodyCallbacks.ListCallback<T> callback, boolean useCache) {
        // The catalog parameter is added before the cache lookup, so the lookup key and the key
        // stored later are the same address.
        final String address = catalog(url);
        AnswerCallback answer = new AnswerCallback() {
            @Override
            public void onAnswer(String body) throws Exception {
                // Parsing happens before storing, so an answer that fails to parse throws here and
                // is never cached.
                List<T> list = parser.parse(findArray(new JSONObject(body), key));
                synchronized (answers) {
                    answers.put(address, body);
                }
                // A null callback is allowed; the answer is then only cached.
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
        String cached;
        synchronized (answers) {
            // With useCache false the lookup is skipped, but a successful answer still replaces
            // the stored text.
            cached = useCache ? answers.get(address) : null;
        }
        if (cached != null) {
            // A cached answer is still posted to the main thread and parsed again, so the callback
            // runs later, never inside this call, and gets new model objects each time.
            deliver(answer, cached);
            return;
        }
        // The answer is always fetched with GET and no body.
        request("GET", address, null, answer);
    }

    /** Loads one item: the first of the array under key. */
    private static <T> void getItem(String url, String key, Parser<T> parser, final RhapsodyCallbacks.ItemCallback<T> callback) {
        // Never uses the cache, so each item request goes to the network.
        getList(url, key, parser, new RhapsodyCallbacks.ListCallback<T>() {
            @Override
            public void onSuccess(List<T> list) {
                // An empty or missing array becomes an IOException("empty answer") instead of a
                // success.
                if (list.isEmpty()) {
                    callback.onFailure(new IOException("empty answer"));
                } else {
                    callback.onSuccess(list.get(0));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        }, false);
    }

    /** A list callback that hands the first item on with the key it was asked for. */
    private static <T> RhapsodyCallbacks.ListCallback<T> keyed(final String key, final RhapsodyCallbacks.KeyedCallback<T, String> callback) {
        // Example: getAlbum("a1") whose answer holds no albums calls onFailure(IOException "empty
        // answer", "a1").
        return new RhapsodyCallbacks.ListCallback<T>() {
            @Override
            public void onSuccess(List<T> list) {
                if (list.isEmpty()) {
                    callback.onFailure(new IOException("empty answer"), key);
                } else {
                    callback.onSuccess(list.get(0), key);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error, key);
            }
        };
    }

    /** A list callback that keeps the loaded list for the account before handing it on. */
    private static <T> RhapsodyCallbacks.ListCallback<T> keep(final Map<String, List<T>> store, final String userKey,
                                                            final RhapsodyCallbacks.ListCallback<T> callback) {
        // The list is stored before the caller's callback runs, so code in that callback that
        // calls a getter such as getTracks sees the new list.
        return new RhapsodyCallbacks.ListCallback<T>() {
            @Override
            public void onSuccess(List<T> list) {
                // Synchronized on the map being written, the same object used as the lock for that
                // store.
                synchronized (store) {
                    store.put(userKey, list);
                }
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        };
    }

    /** Sends a change; the callback gets the {@link HttpResponse} of a 2xx answer. */
    private static void send(String method, String url, String body, final ResultCallback callback) {
        // onAnswer does nothing; the caller gets the body through the HttpResponse that onResponse
        // receives.
        request(method, url, body, new AnswerCallback() {
            @Override
            public void onAnswer(String text) {
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    // A Throwable that is not an Exception is wrapped, because ResultCallback
                    // takes an Exception.
                    callback.onFailure(error instanceof Exception ? (Exception) error : new Exception(error));
                }
            }
        });
    }

    /** Sends the request; a 2xx answer goes to the callback on the main thread, anything else fails. */
    private static void request(String method, String url, String body, final AnswerCallback callback) {
        // Request.Builder.url throws IllegalArgumentException for an address it cannot parse, and
        // that happens on the caller's thread before anything is enqueued.
        Request.Builder builder = new Request.Builder().url(url);
        // GET and DELETE callers pass null because OkHttp rejects a body on GET; POST and PUT
        // callers always pass a body string.
        builder.method(method, body == null ? null : RequestBody.create(JSON, body));
        // enqueue runs the call on OkHttp's own threads, so this method returns before any answer
        // arrives.
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Network and read errors are posted, so onFailure always runs on the main thread.
                MAIN.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Status, message and body are copied out, so nothing from the Response is used
                // after it is closed.
                final HttpResponse result = new HttpResponse();
                result.code = response.code();
                result.message = response.message();
                try {
                    // string() reads the whole body into memory; a missing body is taken as "".
                    result.body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    // A failed read goes through the same onFailure path as a network error and
                    // stops here.
                    onFailure(call, e);
                    return;
                } finally {
                    // Closing in finally releases the connection even when the read fails and the
                    // method returns early.
                    response.close();
                }
                // Example: a 404 "Not Found" answer fails with IOException("HTTP 404 Not Found"),
                // and neither onResponse nor onAnswer is called.
                if (result.code < 200 || result.code >= 300) {
                    MAIN.post(() -> callback.onFailure(new IOException("HTTP " + result.code + " " + result.message)));
                    return;
                }
                // For a 2xx answer, onResponse runs first and onAnswer second; if either throws,
                // onFailure gets the exception, so one call can report both success and failure.
                MAIN.post(() -> {
                    try {
                        callback.onResponse(result);
                        callback.onAnswer(result.body);
                    } catch (Exception e) {
                        callback.onFailure(e);
                    }
                });
            }
        });
    }

    /**
     * Replays cached text on the main thread; only onAnswer is called, since no HttpResponse
     * exists for a cached answer.
     */
    private static void deliver(final AnswerCallback callback, final String text) {
        MAIN.post(() -> {
            try {
                callback.onAnswer(text);
            } catch (Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /** The address with the catalog parameter of the current mode. */
    private static String catalog(String url) {
        // The address is left unchanged when no catalog parameter is set or it already has a
        // "catalog=" part, so applying this twice adds nothing.
        if (RhapsodyConfig.catalogParam == null || RhapsodyConfig.catalogParam.isEmpty() || url.contains("catalog=")) {
            return url;
        }
        // The parameter is appended straight after the address, with a "?" put in first only when
        // the address has no query yet.
        return url + (url.contains("?") ? "" : "?") + RhapsodyConfig.catalogParam;
    }

    /** The first array under the key, looked for through the answer's objects (depth first). */
    static JSONArray findArray(JSONObject json, String key) {
        // A key at this level wins before any nested object is searched.
        JSONArray direct = json.optJSONArray(key);
        if (direct != null) {
            return direct;
        }
        JSONArray names = json.names();
        // names() is null for an object with no keys, which ends the search at this branch.
        if (names == null) {
            return null;
        }
        for (int i = 0; i < names.length(); i++) {
            // Only values that are objects are searched; arrays and plain values are skipped, so a
            // key inside an array of objects is never found.
            JSONObject child = json.optJSONObject(names.optString(i));
            if (child != null) {
                // Depth first: the first child, in the order names() gives, whose subtree holds
                // the key decides the result.
                JSONArray found = findArray(child, key);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means the key is nowhere under the object, and the parsers get that null as their
        // array.
        return null;
    }

    private static String favoritesBody(String id) {
        // Example: id "123" gives {"favorites":[{"id":"123"}]}.
        return "{\"favorites\":[{\"id\":" + JSONObject.quote(id) + "}]}";
    }

    private static String tracksBody(List<String> ids) {
        // Example: ids ["a","b"] give {"tracks":[{"id":"a"},{"id":"b"}]}; an empty list gives
        // {"tracks":[]}.
        StringBuilder body = new StringBuilder("{\"tracks\":[");
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                // The comma goes before every id but the first, so the array has no trailing
                // comma.
                body.append(',');
            }
            body.append("{\"id\":").append(JSONObject.quote(ids.get(i))).append('}');
        }
        return body.append("]}").toString();
    }

    private static List<String> ids(List<RhapsodyTrack> tracks) {
        // A null list gives an empty id list rather than a NullPointerException.
        List<String> ids = new ArrayList<>();
        if (tracks != null) {
            for (RhapsodyTrack track : tracks) {
                ids.add(track.id);
            }
        }
        return ids;
    }
}
