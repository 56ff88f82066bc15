/*
 * Implements a Qobuz client over two transports. The account calls run a UPnP action on the
 * current speaker through UpnpActionRunner and turn its text answer into a QobuzGetUserInfoItem
 * with parseUserInfo. Every other call builds a GET URL with buildUrl and sends it on the shared
 * OkHttpClient. That URL holds the base URL, the path, the call's parameters in insertion order,
 * the app id and the token of the account QobuzLocalStore holds for the current speaker. A Parser
 * turns the JSON body into model items. The parsers are built from helpers that turn absent
 * objects into empty ones, so missing fields become empty strings, zeros or false instead of
 * errors. Results and failures are posted to a main-looper Handler before any listener sees them.
 */
package com.galsaza.action.qobuz;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.qobuz.QobuzAlbumBase;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzDownloadChartsItem;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.QobuzSelectedByQobuzItem;
import com.galsaza.model.qobuz.QobuzSelectedByTheMediaItem;
import com.galsaza.model.qobuz.QobuzStreamingChartsItem;
import com.galsaza.model.qobuz.QobuzTrackBase;
import com.galsaza.model.qobuz.artist.ArtistAlbumItem;
import com.galsaza.model.qobuz.artist.ArtistAlbumTracks;
import com.galsaza.model.qobuz.artist.SimilarArtistItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.model.qobuz.playlist.PlaylistDetailItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesAlbumItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesTrackItem;
import com.galsaza.model.qobuz.search.SearchAlbumsData;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.model.qobuz.search.SearchArticlesData;
import com.galsaza.model.qobuz.search.SearchArtistsData;
import com.galsaza.model.qobuz.search.SearchArtistsItem;
import com.galsaza.model.qobuz.search.SearchMainItem;
import com.galsaza.model.qobuz.search.SearchPlaylistsData;
import com.galsaza.model.qobuz.search.SearchPlaylistsItem;
import com.galsaza.model.qobuz.search.SearchTracksData;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Qobuz client. Catalogue, favourites, playlists and purchases are asked of the Qobuz web API
 * at QobuzConfig.BASE_URL with the app id and the speaker account's token, and each JSON answer is
 * parsed into the Qobuz model; the account itself (sign in, sign out, who is signed in) lives on
 * the speaker and is asked of it over UPnP. Listeners are called on the main thread.
 */
public class QobuzApi {
    /**
     * A single client serves every request, so its connection pool and dispatcher threads are
     * reused. Its enqueue callbacks arrive on OkHttp's background threads, which is why answers
     * are reposted through mainHandler.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread, in the order
     * it was posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gets a parsed answer: a list of Qobuz items, or the error and the HTTP status (-1 when there
     * was no answer).
     */
    public interface QobuzAlbumsListener {
        void onSuccess(List<QobuzBaseItem> list);

        /**
         * errorCode is -1 when no response arrived. Otherwise it is the HTTP status, which can be
         * a success code such as 200 when reading or parsing the body failed.
         */
        void onFailure(Throwable error, int errorCode);
    }

    /**
     * Gets the speaker's Qobuz account, or the error.
     */
    public interface UserInfoCallback {
        void onSuccess(QobuzGetUserInfoItem item);

        void onFailure(Throwable error);
    }

    /** Turns one JSON answer into the list handed to the listener. */
    private interface Parser {
        /**
         * A JSONException thrown here is caught in get and reported through onFailure with the
         * response's status code.
         */
        List<QobuzBaseItem> parse(JSONObject json) throws JSONException;
    }

    // ================================================================ account (on the speaker)

    /**
     * Asks the current speaker which account of the source is signed in; msg is "not login" when
     * none is.
     */
    public static void getUserInfo(DlnaServiceProvider provider, String source, UserInfoCallback callback) {
        // Only AccountSource is sent. The provider argument is not used by this method.
        runOnSpeaker("GetUserInfo", UpnpActionRunner.inputs("AccountSource", source), callback);
    }

    /**
     * Signs the current speaker in to the source with the given name and encrypted password.
     */
    public static void login(String source, String userName, String password, String code, UserInfoCallback callback) {
        // SavePass is sent as the UPnP ui4 type UnsignedIntegerFourBytes with value 0, and Proxy
        // is sent empty. The password and code go to the speaker exactly as the caller passes
        // them.
        runOnSpeaker("UserLogin", UpnpActionRunner.inputs("AccountSource", source, "UserName", userName,
                "PassWord", password, "SavePass", new UnsignedIntegerFourBytes(0L), "Code", code, "Proxy", ""), callback);
    }

    /**
     * Signs the current speaker out of the source.
     */
    public static void logout(String source, UserInfoCallback callback) {
        runOnSpeaker("UserLogout", UpnpActionRunner.inputs("AccountSource", source), callback);
    }

    private static void runOnSpeaker(String action, Map<String, Object> inputs, final UserInfoCallback callback) {
        // The runner's callback thread is not assumed here; both branches below repost to the main
        // thread before calling the caller's callback.
        UpnpActionRunner.runOnCurrentSpeaker(action, inputs, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                try {
                    // The text UpnpActionRunner.result takes from the action's output map goes
                    // through parseUserInfo. Parsing happens on the runner's thread, and only the
                    // finished item is posted.
                    final QobuzGetUserInfoItem item = parseUserInfo(UpnpActionRunner.result(map));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(item);
                        }
                    });
                } catch (JSONException e) {
                    // This calls this callback's own onFailure below, so malformed JSON reaches
                    // the caller on the main thread just like a failed action.
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error);
                    }
                });
            }
        });
    }

    /**
     * Parses the account JSON: the speaker's msg, the token and the user with his subscription's
     * rights. Text that is not JSON is taken as the message itself.
     */
    static QobuzGetUserInfoItem parseUserInfo(String text) throws JSONException {
        QobuzGetUserInfoItem item = new QobuzGetUserInfoItem();
        String trimmed = text.trim();
        // A reply that does not start with "{" is not JSON. For example "not login" gives msg "not
        // login" with an empty token and id.
        if (!trimmed.startsWith("{")) {
            item.msg = trimmed;
            return item;
        }
        JSONObject json = new JSONObject(trimmed);
        item.msg = json.optString("msg", "");
        // "user_auth_token" is preferred, with "auth_token" as the fallback and an empty string
        // when neither is present. This token is what buildUrl later sends as user_auth_token.
        item.auth_token = json.optString("user_auth_token", json.optString("auth_token", ""));
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            item.id = user.optString("id", "");
            item.login = user.optString("login", "");
            // The username is the e-mail address, or the login when the user object has no
            // "email".
            item.username = user.optString("email", item.login);
            JSONObject credential = user.optJSONObject("credential");
            // Both credential and its parameters object may be missing. In either case the hi-res
            // purchases streaming flag keeps the default of a new credentialItem.
            JSONObject parameters = credential == null ? null : credential.optJSONObject("parameters");
            if (parameters != null) {
                item.credentialItem.parameters_hires_purchases_streaming = parameters.optBoolean("hires_purchases_streaming", false);
            }
        }
        return item;
    }

    // ================================================================ catalogue

    /** New albums, filtered by the genres chosen on the main pages. */
    public static void getNewReleases(int limit, int offset, QobuzAlbumsListener listener) {
        // This method takes limit before offset, unlike the other catalogue calls. The swap here
        // passes them to getFeaturedAlbums in its own offset, limit order.
        getFeaturedAlbums("new-releases", offset, limit, ALBUMS_AS_RELEASES, listener);
    }

    public static void getSelectedByQobuz(int offset, int limit, QobuzAlbumsListener listener) {
        // Each album in the answer becomes a QobuzSelectedByQobuzItem through albumsOf. The chosen
        // genres are added inside getFeaturedAlbums.
        getFeaturedAlbums("editor-picks", offset, limit, albumsOf(QobuzSelectedByQobuzItem::new), listener);
    }

    public static void getSelectedByTheMedia(int offset, int limit, QobuzAlbumsListener listener) {
        getFeaturedAlbums("press-awards", offset, limit, albumsOf(QobuzSelectedByTheMediaItem::new), listener);
    }

    public static void getStreamingCharts(int offset, int limit, QobuzAlbumsListener listener) {
        getFeaturedAlbums("most-streamed", offset, limit, albumsOf(QobuzStreamingChartsItem::new), listener);
    }

    public static void getDownloadCharts(int offset, int limit, QobuzAlbumsListener listener) {
        getFeaturedAlbums("best-sellers", offset, limit, albumsOf(QobuzDownloadChartsItem::new), listener);
    }

    /** Playlists that Qobuz features, filtered by the genres chosen on the main pages. */
    public static void getPlaylists(int offset, int limit, QobuzAlbumsListener listener) {
        // Featured playlists use the same paging and genre filter as the featured albums, but go
        // to the playlist path and are parsed with PLAYLISTS.
        Map<String, String> params = page(offset, limit);
        params.put("type", "editor-picks");
        putGenres(params);
        get("playlist/getFeatured", params, PLAYLISTS, listener);
    }

    /** New albums of one genre. */
    public static void getAlbumsByGenre(String genreId, int offset, int limit, QobuzAlbumsListener listener) {
        // putGenres is not called here. Only the one genre_id given filters the result, not the
        // genres chosen on the main pages.
        Map<String, String> params = page(offset, limit);
        params.put("type", "new-releases");
        params.put("genre_id", genreId);
        get("album/getFeatured", params, ALBUMS_AS_RELEASES, listener);
    }

    /** An album with its tracks, as one NewReleaseDetailItem. */
    public static void getAlbumDetail(String albumId, QobuzAlbumsListener listener) {
        // No paging is sent; one album is requested by its id alone.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("album_id", albumId);
        get("album/get", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject album) throws JSONException {
                NewReleaseDetailItem detail = new NewReleaseDetailItem();
                detail.mAlbumInfoItem.id = album.optString("id");
                detail.mAlbumInfoItem.qobuz_id = album.optString("qobuz_id");
                detail.mAlbumInfoItem.title = album.optString("title");
                // artist() gives an empty object when the album has no "artist", so the id and
                // name come back as empty strings.
                detail.mAlbumInfoItem.artist_id = artist(album).optString("id");
                detail.mAlbumInfoItem.artist_name = artist(album).optString("name");
                detail.mAlbumInfoItem.image_large = image(album, "large");
                JSONArray goodies = album.optJSONArray("goodies");
                // Only the first goodie's original_url is kept. An empty or missing goodies array
                // leaves the field untouched.
                if (goodies != null && goodies.length() > 0 && goodies.optJSONObject(0) != null) {
                    detail.mAlbumInfoItem.goodies_original_url = goodies.optJSONObject(0).optString("original_url");
                }
                // The album object is passed both as the source of the "tracks" section and as
                // every track's album. So each track takes this album's id, title, image, artist
                // and genre path, not any album object of its own.
                detail.mTracksList.addAll(tracksOf(NewReleaseDetailTracks::new, album, album));
                // The listener receives a list with exactly one element, the NewReleaseDetailItem.
                return one(detail);
            }
        }, listener);
    }

    /** An artist with his biography and a page of his albums, as one ArtistAlbumItem. */
    public static void getArtistInfo(String artistId, String extra, int offset, int limit, QobuzAlbumsListener listener) {
        Map<String, String> params = page(offset, limit);
        params.put("artist_id", artistId);
        // extra is sent as given, and a null value becomes an empty parameter in buildUrl. The
        // paging applies to the albums the artist answer embeds.
        params.put("extra", extra);
        get("artist/get", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                ArtistAlbumItem artist = new ArtistAlbumItem();
                artist.id = json.optString("id");
                artist.name = json.optString("name");
                // The artist field simply mirrors the name.
                artist.artist = artist.name;
                artist.image_extralarge = image(json, "extralarge");
                // The count is kept as a string, with "0" when the field is absent.
                artist.albums_count = json.optString("albums_count", "0");
                // obj() makes a missing biography an empty object, so the content is then an empty
                // string.
                artist.biography_content = obj(json, "biography").optString("content");
                // The "albums" section of the artist answer is parsed by albumsOf into
                // ArtistAlbumTracks entries.
                artist.mArtistAlbumTrackses.addAll(albumsOf(ArtistAlbumTracks::new).parse(json));
                return one(artist);
            }
        }, listener);
    }

    public static void getSimilarArtists(String artistId, int offset, int limit, QobuzAlbumsListener listener) {
        Map<String, String> params = page(offset, limit);
        params.put("artist_id", artistId);
        get("artist/getSimilarArtists", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
                // This reads artists.items; entries that are not objects are skipped by items().
                for (JSONObject artist : items(json, "artists")) {
                    SimilarArtistItem item = new SimilarArtistItem();
                    item.id = artist.optString("id");
                    item.name = artist.optString("name");
                    item.image = image(artist, "large");
                    // optInt gives 0 when albums_count is missing or not a number.
                    item.albums_count = artist.optInt("albums_count");
                    list.add(item);
                }
                return list;
            }
        }, listener);
    }

    /** Every genre, all of them chosen. */
    public static void fetchGenres(QobuzAlbumsListener listener) {
        get("genre/list", new LinkedHashMap<String, String>(), new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
                for (JSONObject genre : items(json, "genres")) {
                    GenresItem item = new GenresItem();
                    item.id = genre.optString("id");
                    item.name = genre.optString("name");
                    // The genre's path array becomes a list of integers, empty when there is no
                    // path.
                    item.path = path(genre.optJSONArray("path"));
                    list.add(item);
                }
                return list;
            }
        }, listener);
    }

    // ================================================================ search

    /** Searches the whole catalogue; the answer is one SearchMainItem. */
    public static void search(int offset, int limit, String query, QobuzAlbumsListener listener) {
        // No type is sent, so the answer carries every section, and the parser below reads each
        // one.
        Map<String, String> params = page(offset, limit);
        params.put("query", query);
        get("catalog/search", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                SearchMainItem main = new SearchMainItem();
                // Each SEARCH_* parser returns a list of exactly one data item, so get(0) always
                // exists. Each parser reads only its own section of the same JSON.
                main.albumsData = (SearchAlbumsData) SEARCH_ALBUMS.parse(json).get(0);
                main.tracksData = (SearchTracksData) SEARCH_TRACKS.parse(json).get(0);
                main.artistsData = (SearchArtistsData) SEARCH_ARTISTS.parse(json).get(0);
                main.playlistsData = (SearchPlaylistsData) SEARCH_PLAYLISTS.parse(json).get(0);
                SearchArticlesData articles = new SearchArticlesData();
                // For articles only the total is read; no article items are parsed.
                articles.total = obj(json, "articles").optInt("total");
                main.articlesData = articles;
                // The albums, tracks, artists and playlists flags test the items parsed from this
                // page, while the articles flag tests the total. So a section with total 30 but no
                // items on this page counts as absent.
                main.bExistAlbums = main.albumsData.mAlbumItemsList.size() > 0;
                main.bExistTracks = main.tracksData.mTracksItemList.size() > 0;
                main.bExistArtists = main.artistsData.mArtistsItemList.size() > 0;
                main.bExistPlaylists = main.playlistsData.mPlaylistsItemsList.size() > 0;
                main.bExistArticles = articles.total > 0;
                // bExistData is true when at least one section has something.
                main.bExistData = main.bExistAlbums || main.bExistTracks || main.bExistArtists
                        || main.bExistPlaylists || main.bExistArticles;
                return one(main);
            }
        }, listener);
    }

    /** Searches tracks; the answer is one SearchTracksData. */
    public static void searchTracks(String query, int offset, int limit, QobuzAlbumsListener listener) {
        searchType("tracks", query, offset, limit, SEARCH_TRACKS, listener);
    }

    /** Searches albums; the answer is one SearchAlbumsData. */
    public static void searchAlbums(String query, int offset, int limit, QobuzAlbumsListener listener) {
        searchType("albums", query, offset, limit, SEARCH_ALBUMS, listener);
    }

    /** Searches artists; the answer is one SearchArtistsData. */
    public static void searchArtists(String query, int offset, int limit, QobuzAlbumsListener listener) {
        searchType("artists", query, offset, limit, SEARCH_ARTISTS, listener);
    }

    /** Searches playlists; the answer is one SearchPlaylistsData. */
    public static void searchPlaylists(String query, int offset, int limit, QobuzAlbumsListener listener) {
        searchType("playlists", query, offset, limit, SEARCH_PLAYLISTS, listener);
    }

    private static void searchType(String type, String query, int offset, int limit, Parser parser, QobuzAlbumsListener listener) {
        Map<String, String> params = page(offset, limit);
        params.put("query", query);
        // type narrows the search to one section. The parser passed in reads only that section of
        // the answer.
        params.put("type", type);
        get("catalog/search", params, parser, listener);
    }

    // ================================================================ favourites

    /**
     * The user's favourites of one type: "tracks" (SearchTracksItem), "albums" (SearchAlbumsItem)
     * or "artists" (SearchArtistsItem).
     */
    public static void getFavorites(final String type, QobuzAlbumsListener listener) {
        // Only the first 500 favourites of the type are fetched, in a single page.
        Map<String, String> params = page(0, 500);
        params.put("type", type);
        get("favorite/getUserFavorites", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                // Any type other than "albums" or "artists", including "tracks", is parsed as
                // tracks.
                if ("albums".equals(type)) {
                    // The data wrapper is dropped: the listener gets a flat new list of the items.
                    return new ArrayList<QobuzBaseItem>(((SearchAlbumsData) SEARCH_ALBUMS.parse(json).get(0)).mAlbumItemsList);
                } else if ("artists".equals(type)) {
                    return new ArrayList<QobuzBaseItem>(((SearchArtistsData) SEARCH_ARTISTS.parse(json).get(0)).mArtistsItemList);
                }
                return new ArrayList<QobuzBaseItem>(((SearchTracksData) SEARCH_TRACKS.parse(json).get(0)).mTracksItemList);
            }
        }, listener);
    }

    /** Adds favourites; key is "track_ids", "album_ids" or "artist_ids", ids comma-separated. */
    public static void addFavorite(String key, String ids, QobuzAlbumsListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The caller names the parameter key, so this one method serves tracks, albums and artists
        // alike.
        params.put(key, ids);
        get("favorite/create", params, NOTHING, listener);
    }

    /** Removes favourites; key is "track_ids", "album_ids" or "artist_ids", ids comma-separated. */
    public static void deleteFavorite(String key, String ids, QobuzAlbumsListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(key, ids);
        get("favorite/delete", params, NOTHING, listener);
    }

    // ================================================================ playlists

    /**
     * The user's playlists; with ownedOnly, just those he may add tracks to: his own and the
     * collaborative ones.
     */
    public static void getUserPlaylists(final boolean ownedOnly, QobuzAlbumsListener listener) {
        get("playlist/getUserPlaylists", page(0, 500), new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                List<QobuzBaseItem> all = PLAYLISTS.parse(json);
                if (!ownedOnly) {
                    return all;
                }
                // With no account for the current speaker, userId is empty. Then only
                // collaborative playlists and those whose owner id is also empty (no "owner"
                // object) pass.
                String userId = token() == null ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().id;
                List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
                for (QobuzBaseItem item : all) {
                    // The cast holds because PLAYLISTS builds only QobuzPlaylistItem entries.
                    QobuzPlaylistItem playlist = (QobuzPlaylistItem) item;
                    if (playlist.is_collaborative || playlist.owner_id.equals(userId)) {
                        list.add(playlist);
                    }
                }
                return list;
            }
        }, listener);
    }

    /** A page of a playlist's tracks (PlaylistDetailItem). */
    public static void getPlaylistDetail(String extra, String playlistId, int offset, int limit, QobuzAlbumsListener listener) {
        Map<String, String> params = page(offset, limit);
        params.put("playlist_id", playlistId);
        params.put("extra", extra);
        get("playlist/get", params, new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                // The album argument is null, so each track keeps its own "album" object. Its
                // tracks come from the "tracks" section of the playlist answer.
                return new ArrayList<QobuzBaseItem>(tracksOf(PlaylistDetailItem::new, json, null));
            }
        }, listener);
    }

    public static void createPlaylistFromAlbum(String name, String description, int isPublic, int isCollaborative,
                                               String albumId, QobuzAlbumsListener listener) {
        // newPlaylist supplies the name, description and the two flags; the album's tracks are
        // named by album_id.
        Map<String, String> params = newPlaylist(name, description, isPublic, isCollaborative);
        params.put("album_id", albumId);
        get("playlist/create", params, ONE_PLAYLIST, listener);
    }

    public static void createPlaylistFromTracks(String name, String description, int isPublic, int isCollaborative,
                                                String trackIds, QobuzAlbumsListener listener) {
        // Same as the album variant, but the playlist is seeded from a comma-separated track id
        // list.
        Map<String, String> params = newPlaylist(name, description, isPublic, isCollaborative);
        params.put("track_ids", trackIds);
        get("playlist/create", params, ONE_PLAYLIST, listener);
    }

    /** Adds tracks (ids comma-separated) to the end of a playlist. */
    public static void addTracksToPlaylist(String playlistId, String trackIds, QobuzAlbumsListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("playlist_id", playlistId);
        // The answer is parsed as the updated playlist, so the listener gets it as the single
        // element.
        params.put("track_ids", trackIds);
        get("playlist/addTracks", params, ONE_PLAYLIST, listener);
    }

    public static void updatePlaylist(String playlistId, String name, boolean isPublic, boolean isCollaborative,
                                      QobuzAlbumsListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("playlist_id", playlistId);
        params.put("name", name);
        // String.valueOf of a boolean yields "true" or "false", the same spelling newPlaylist
        // produces from its int flags.
        params.put("is_public", String.valueOf(isPublic));
        params.put("is_collaborative", String.valueOf(isCollaborative));
        get("playlist/update", params, ONE_PLAYLIST, listener);
    }

    public static void deletePlaylist(String playlistId, QobuzAlbumsListener listener) {
        // Delete, subscribe and unsubscribe share one shape: a playlist_id and no parsed answer.
        playlistAction("playlist/delete", playlistId, listener);
    }

    public static void subscribePlaylist(String playlistId, QobuzAlbumsListener listener) {
        playlistAction("playlist/subscribe", playlistId, listener);
    }

    public static void unsubscribePlaylist(String playlistId, QobuzAlbumsListener listener) {
        playlistAction("playlist/unsubscribe", playlistId, listener);
    }

    private static void playlistAction(String path, String playlistId, QobuzAlbumsListener listener) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("playlist_id", playlistId);
        get(path, params, NOTHING, listener);
    }

    private static Map<String, String> newPlaylist(String name, String description, int isPublic, int isCollaborative) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", name);
        params.put("description", description);
        // Only 1 counts as true; 0 or any other value, such as 2, is sent as "false".
        params.put("is_public", isPublic == 1 ? "true" : "false");
        params.put("is_collaborative", isCollaborative == 1 ? "true" : "false");
        return params;
    }

    // ================================================================ purchases

    /** What the user bought, as one QobuzPurchasesItem. */
    public static void loadPurchases(QobuzAlbumsListener listener) {
        get("purchase/getUserPurchases", page(0, 500), new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
                QobuzPurchasesItem purchases = new QobuzPurchasesItem();
                // The purchases answer is read twice: its "albums" section becomes album entries
                // here, and its "tracks" section becomes track entries on the next line, each
                // track with its own album.
                purchases.mPurchasesAlbumList.addAll(albumsOf(QobuzPurchasesAlbumItem::new).parse(json));
                purchases.mPurchasesTrackList.addAll(tracksOf(QobuzPurchasesTrackItem::new, json, null));
                return one(purchases);
            }
        }, listener);
    }

    // ================================================================ parsers

    /** A new list that holds just the item; callers may add to it. */
    private static List<QobuzBaseItem> one(QobuzBaseItem item) {
        // The list is a fresh mutable ArrayList, so callers may add to it.
        List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
        list.add(item);
        return list;
    }

    private static final Parser NOTHING = new Parser() {
        // The body is ignored. Success means only that the HTTP status was successful, and it
        // arrives as an empty list.
        public List<QobuzBaseItem> parse(JSONObject json) {
            return new ArrayList<QobuzBaseItem>();
        }
    };

    private static final Parser ALBUMS_AS_RELEASES = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
            for (QobuzBaseItem item : albumsOf(QobuzNewReleasesItem::new).parse(json)) {
                QobuzNewReleasesItem release = (QobuzNewReleasesItem) item;
                // The album id is copied into album_id and song_id as well, so code that reads
                // either field gets the album.
                release.album_id = release.id;
                release.song_id = release.id;
                list.add(release);
            }
            return list;
        }
    };

    private static final Parser PLAYLISTS = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
            // Entries come from playlists.items, each filled by playlist().
            for (JSONObject playlist : items(json, "playlists")) {
                list.add(playlist(new QobuzPlaylistItem(), playlist));
            }
            return list;
        }
    };

    private static final Parser ONE_PLAYLIST = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
            // Here the whole answer is the playlist object itself, not a section holding items.
            list.add(playlist(new QobuzPlaylistItem(), json));
            return list;
        }
    };

    private static final Parser SEARCH_ALBUMS = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            SearchAlbumsData data = new SearchAlbumsData();
            // The total is the section's full count on the server, while the list holds only this
            // page's items.
            data.total = obj(json, "albums").optInt("total");
            for (QobuzBaseItem item : albumsOf(SearchAlbumsItem::new).parse(json)) {
                data.mAlbumItemsList.add((SearchAlbumsItem) item);
            }
            return one(data);
        }
    };

    private static final Parser SEARCH_TRACKS = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            SearchTracksData data = new SearchTracksData();
            data.total = obj(json, "tracks").optInt("total");
            data.mTracksItemList.addAll(tracksOf(SearchTracksItem::new, json, null));
            return one(data);
        }
    };

    private static final Parser SEARCH_ARTISTS = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            SearchArtistsData data = new SearchArtistsData();
            data.total = obj(json, "artists").optInt("total");
            for (JSONObject artist : items(json, "artists")) {
                SearchArtistsItem item = new SearchArtistsItem();
                item.id = artist.optString("id");
                item.name = artist.optString("name");
                item.title = item.name;
                item.image = image(artist, "large");
                item.albums_count = artist.optInt("albums_count");
                data.mArtistsItemList.add(item);
            }
            return one(data);
        }
    };

    private static final Parser SEARCH_PLAYLISTS = new Parser() {
        public List<QobuzBaseItem> parse(JSONObject json) throws JSONException {
            SearchPlaylistsData data = new SearchPlaylistsData();
            data.total = obj(json, "playlists").optInt("total");
            for (JSONObject playlist : items(json, "playlists")) {
                // playlist() is generic, so it fills the SearchPlaylistsItem directly. title then
                // mirrors the name.
                SearchPlaylistsItem item = playlist(new SearchPlaylistsItem(), playlist);
                item.title = item.name;
                data.mPlaylistsItemsList.add(item);
            }
            return one(data);
        }
    };

    /** Fills the playlist entry from its JSON object. */
    private static <T extends QobuzPlaylistItem> T playlist(T item, JSONObject json) {
        item.id = json.optString("id");
        item.name = json.optString("name");
        item.description = json.optString("description");
        // obj() turns a missing owner into an empty object, giving an empty owner id and name.
        // getUserPlaylists compares this owner id with the current user's id.
        item.owner_id = obj(json, "owner").optString("id");
        item.owner_name = obj(json, "owner").optString("name");
        // When "images300" is absent, image_large keeps its previous value. Otherwise it is
        // replaced by a new array of the same length, one string per entry.
        JSONArray images = json.optJSONArray("images300");
        if (images != null) {
            item.image_large = new String[images.length()];
            for (int i = 0; i < images.length(); i++) {
                item.image_large[i] = images.optString(i);
            }
        }
        // tracks_count is kept as a string, while duration is parsed as a long.
        item.tracks_count = json.optString("tracks_count");
        item.duration = json.optLong("duration");
        item.is_public = json.optBoolean("is_public");
        item.is_collaborative = json.optBoolean("is_collaborative");
        return item;
    }

    /** Parses the "albums" section of an answer into entries that the factory makes. */
    private static Parser albumsOf(final Supplier<? extends QobuzAlbumBase> factory) {
        // A new Parser is returned on each call, tied to the given factory. factory.get() runs
        // once per album, so every album gets its own entry.
        return new Parser() {
            public List<QobuzBaseItem> parse(JSONObject json) {
                List<QobuzBaseItem> list = new ArrayList<QobuzBaseItem>();
                for (JSONObject album : items(json, "albums")) {
                    QobuzAlbumBase item = factory.get();
                    item.id = album.optString("id");
                    item.title = album.optString("title");
                    item.artist_id = artist(album).optString("id");
                    item.artist_name = artist(album).optString("name");
                    item.image_large = image(album, "large");
                    // The "genre" object is looked up once per field. When it is missing, the id
                    // and name are empty and the path is an empty list.
                    item.genre_id = obj(album, "genre").optString("id");
                    item.genre_name = obj(album, "genre").optString("name");
                    item.genre_path = path(obj(album, "genre").optJSONArray("path"));
                    item.label_name = obj(album, "label").optString("name");
                    item.released_at = album.optLong("released_at");
                    item.tracks_count = album.optInt("tracks_count");
                    item.media_count = album.optInt("media_count");
                    item.duration = album.optLong("duration");
                    item.maximum_bit_depth = album.optInt("maximum_bit_depth");
                    // The sampling rate is a double, 0 when missing; the bit depth defaults to 0
                    // through optInt.
                    item.maximum_sampling_rate = album.optDouble("maximum_sampling_rate", 0);
                    item.hires = album.optBoolean("hires");
                    list.add(item);
                }
                return list;
            }
        };
    }

    /**
     * Parses the "tracks" section of an answer into entries that the factory makes. Each track's
     * album is its own "album" object, or the given album when the tracks are an album's.
     */
    private static <T extends QobuzTrackBase> List<T> tracksOf(Supplier<T> factory, JSONObject json, JSONObject album) {
        List<T> list = new ArrayList<T>();
        for (JSONObject track : items(json, "tracks")) {
            // A non-null album argument overrides each track's own "album" object. Without either,
            // the album fields below become empty strings and an empty path.
            JSONObject trackAlbum = album != null ? album : obj(track, "album");
            T item = factory.get();
            item.id = track.optString("id");
            item.title = track.optString("title");
            item.duration = track.optLong("duration");
            item.track_number = track.optInt("track_number");
            item.performer_name = obj(track, "performer").optString("name");
            // displayable defaults to true when the field is missing, unlike hires, which defaults
            // to false.
            item.displayable = track.optBoolean("displayable", true);
            item.hires = track.optBoolean("hires");
            item.album_id = trackAlbum.optString("id");
            item.album_title = trackAlbum.optString("title");
            item.album_image = image(trackAlbum, "large");
            item.album_artist_id = artist(trackAlbum).optString("id");
            item.album_artist_name = artist(trackAlbum).optString("name");
            item.album_genre_path = path(obj(trackAlbum, "genre").optJSONArray("path"));
            list.add(item);
        }
        return list;
    }

    /** The items of a paged section: {"albums": {"total": n, "items": [...]}}. */
    private static List<JSONObject> items(JSONObject json, String section) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        // This reads section.items. A missing section or items array gives an empty list, and
        // entries that are not objects are skipped.
        JSONArray items = obj(json, section).optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                if (items.optJSONObject(i) != null) {
                    list.add(items.optJSONObject(i));
                }
            }
        }
        return list;
    }

    private static JSONObject obj(JSONObject json, String name) {
        // This never returns null, which is what lets the chained lookups across this class run
        // without null checks.
        JSONObject value = json.optJSONObject(name);
        return value == null ? new JSONObject() : value;
    }

    private static JSONObject artist(JSONObject album) {
        return obj(album, "artist");
    }

    private static String image(JSONObject json, String size) {
        // Reads image.<size>, for example image.large; the result is an empty string when either
        // level is missing.
        return obj(json, "image").optString(size);
    }

    private static List<Integer> path(JSONArray array) {
        List<Integer> path = new ArrayList<Integer>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optInt turns entries that are not numbers into 0, so the list always has the
                // array's length.
                path.add(array.optInt(i));
            }
        }
        return path;
    }

    // ================================================================ requests

    private static void getFeaturedAlbums(String type, int offset, int limit, Parser parser, QobuzAlbumsListener listener) {
        Map<String, String> params = page(offset, limit);
        params.put("type", type);
        // Genres are added after type, so the URL carries offset, limit, type and then genre_ids.
        putGenres(params);
        get("album/getFeatured", params, parser, listener);
    }

    private static Map<String, String> page(int offset, int limit) {
        // LinkedHashMap keeps insertion order, so the query parameters appear in the URL in the
        // order the calls put them.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(limit));
        return params;
    }

    /** Adds the genres chosen on the main pages; none are sent when all or none are chosen. */
    private static void putGenres(Map<String, String> params) {
        String genreIds = QobuzLocalStore.getInstance().getGenreIds();
        // An empty id string adds no genre_ids parameter at all.
        if (genreIds.length() > 0) {
            params.put("genre_ids", genreIds);
        }
    }

    /** The current speaker's account token, or null without a current speaker. */
    private static String token() {
        QobuzGetUserInfoItem user = QobuzLocalStore.getInstance().getUserInfoForDevice();
        // Without a stored account for the current speaker the token is null; buildUrl then sends
        // it empty.
        return user == null ? null : user.auth_token;
    }

    /** The URL of an API path: base URL, path, the parameters, app_id and user_auth_token. */
    static String buildUrl(String path, Map<String, String> params) {
        // The path is appended directly to QobuzConfig.BASE_URL. appendQueryParameter encodes each
        // key and value.
        Uri.Builder builder = Uri.parse(QobuzConfig.BASE_URL + path).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A null value is sent as an empty string, so the key is still present; for example, a
            // null extra becomes "extra=".
            builder.appendQueryParameter(param.getKey(), param.getValue() == null ? "" : param.getValue());
        }
        // app_id and user_auth_token always come last, after the caller's parameters, and the
        // token is sent even when it is empty.
        builder.appendQueryParameter("app_id", QobuzConfig.APP_ID);
        String token = token();
        builder.appendQueryParameter("user_auth_token", token == null ? "" : token);
        return builder.build().toString();
    }

    /**
     * Sends the request and hands the parsed answer, or the failure with its HTTP status, to the
     * listener on the main thread. A null listener gets nothing.
     */
    private static void get(String path, Map<String, String> params, final Parser parser, final QobuzAlbumsListener listener) {
        Request request = new Request.Builder().url(buildUrl(path, params)).get().build();
        // enqueue returns at once; both callbacks below run on an OkHttp background thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No response exists here, so the status passed on is -1.
                fail(listener, e, -1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body can be read only once, so it is read here as a string; a missing
                    // body is treated as empty.
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        String message = body;
                        try {
                            // For a non-2xx status the message comes from the body's "message"
                            // when the body is JSON. For example, 404 with {"message":"x"} gives
                            // "HTTP 404: x"; otherwise the raw body is used.
                            message = new JSONObject(body).optString("message", body);
                        } catch (JSONException ignored) {
                            // the body is not JSON: keep it as the message
                        }
                        fail(listener, new IOException("HTTP " + response.code() + ": " + message), response.code());
                        return;
                    }
                    // An empty body is parsed as an empty object, so the parsers return empty
                    // lists or zero totals instead of throwing.
                    final List<QobuzBaseItem> list = parser.parse(body.trim().length() == 0 ? new JSONObject() : new JSONObject(body));
                    // Parsing still runs without a listener; only delivery is skipped.
                    if (listener == null) {
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(list);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // A read or parse failure after a response reports that response's status,
                    // which can be a success code.
                    fail(listener, e, response.code());
                } finally {
                    // The response is closed in every path, including the early return after an
                    // error status, so its connection is released.
                    response.close();
                }
            }
        });
    }

    private static void fail(final QobuzAlbumsListener listener, final Throwable error, final int code) {
        // The null check sits here so that every failure path in get can call this without its own
        // check.
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(error, code);
            }
        });
    }
}
