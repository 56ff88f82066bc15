/*
 * Wraps the Tidal web API for the app. A lazily created singleton holds the context, client id,
 * subscription and login flag, and offers search, home-page sections, favorites and playlist
 * editing. Every network method goes through fetchData, postRequest or deleteRequest. Each of
 * these first asks TidalAccountManager for an access token, then runs a blocking OkHttp call on
 * the shared executor and reports the body and ETag header to a PremiumCallback. Higher-level
 * methods build URLs with TidalUrls, form-encode bodies and turn JSON into LPPlayMusicList objects
 * for a PlaylistCallback, while token refresh requests pass unchanged up to the caller through
 * refreshAndRetry.
 */
package com.zentalia.lpmstidal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.ExecutorHolder;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmdpkit.bean.LPAccount;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmstidal.account.TidalAccountManager;
import com.zentalia.lpmstidal.callback.PlaylistCallback;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayList;
import com.zentalia.lpmstidal.bean.TidalSearchResult;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.utils.TidalHttpClient;
import com.zentalia.lpmstidal.utils.TidalPrefs;
import com.zentalia.lpmstidal.utils.TidalUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Tidal管理
 *
 */
public class TidalManager {

    /**
     * Single shared instance. It is volatile so that the double-checked locking in getInstance
     * publishes a fully built object to other threads. It holds the Context from init, which is
     * why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile TidalManager instance;
    /**
     * getLoginUrl encrypts whatever this holds, so setClientId has to run before a login URL is
     * built. It is null until then.
     */
    private String clientId;
    private String subscription; //用户账号的订阅类型
    /**
     * Set by init and passed to CipherUtils.encrypt in getLoginUrl. It is null before init runs.
     */
    private Context context;
    /**
     * Cached id, filled lazily by getUuid from preferences or generated once. Later calls reuse
     * it.
     */
    private String uuid;
    private boolean loggedIn; //产品端设置登录状态

    /**
     * Private, so instances come only from getInstance.
     */
    private TidalManager() {
    }

    /**
     * The unsynchronized outer check skips locking once the instance exists. The inner check under
     * the lock stops two threads that both saw null from creating two instances.
     */
    public static TidalManager getInstance() {
        if (instance == null) {
            synchronized (TidalManager.class) {
                if (instance == null) {
                    instance = new TidalManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the context and warms the uuid, so it is loaded or generated and persisted once at
     * startup rather than on first use.
     */
    public void init(Context context) {
        this.context = context;
        getUuid();
    }

    public Context getContext() {
        return context;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 音质
     *
     */
    public void setAudioQuality(int audioQuality) {
        // Quality is persisted through TidalAccountManager, not kept in a field. getCurrentQuality
        // reads it back.
        TidalAccountManager.saveUserIntValue(audioQuality);
    }

    /**
     * Returns true when the subscription is the empty string or PREMIUM in any letter case. A null
     * subscription gives false, because "".equalsIgnoreCase(null) is false, and so does any other
     * value.
     */
    public boolean isPremium() {
        return "".equalsIgnoreCase(getSubscription()) || "PREMIUM".equalsIgnoreCase(getSubscription());
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * The value comes from TidalAccountManager storage on each call and is logged before clamping.
     */
    public int getCurrentQuality() {
        int userIntValue = TidalAccountManager.getUserIntValue();
        CipherUtils.logLong("", "getCurrentQuality = " + userIntValue);
        // Negative stored values are reported as 0, so a stored -1 yields 0. Values of 0 and above
        // pass through unchanged.
        if (userIntValue < 0) {
            return 0;
        }
        return userIntValue;
    }

    /**
     * randomNumber must have at least 16 characters, or substring throws
     * StringIndexOutOfBoundsException. Its first 16 characters are the key used to encrypt
     * clientId with the context from init. The ciphertext is percent-escaped with Uri.encode and
     * appended after the fixed tidallogin:oauthcode= prefix.
     */
    public String getLoginUrl(String randomNumber) {
        String substring = randomNumber.substring(0, 16);
        String encryptClientId = CipherUtils.encrypt(clientId, substring, context);
        String redirectUrl = Uri.encode(encryptClientId, "utf-8");
        return "tidallogin:oauthcode=" + redirectUrl;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public String getSubscription() {
        // Every read is logged, including the two reads isPremium makes per call.
        LogDelegate.info("", "getSubscription = " + subscription);
        return subscription;
    }

    /**
     * Three-level lookup: first the cached field, then the persisted preference under the same key
     * that generateUuid writes. Only when both are empty is a new id generated and saved, so the
     * value stays stable across restarts. TextUtils.isEmpty treats null and the empty string
     * alike.
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuid)) {
            uuid = TidalPrefs.getString3("zentalia_tidal_current_uuid");
            if (TextUtils.isEmpty(uuid)) {
                generateUuid();
            }
        }
        return uuid;
    }

    /**
     * 生成uuid
     */
    private void generateUuid() {
        // Uniqueness rests on the millisecond timestamp placed between a fixed prefix and suffix.
        // The value is persisted immediately so later getUuid calls read it back.
        uuid = "zentalia" + System.currentTimeMillis() + "AmazonMusic";
        TidalPrefs.putString("zentalia_tidal_current_uuid", uuid);
    }

    /**
     * Always returns a new, non-null account tagged with source Tidal. Token, refresh token and
     * expiry are copied only when stored user info exists. Username and id are copied only when
     * that info also carries a user.
     */
    public LPAccount getAccount() {
        TidalUserInfo tidalUserInfo = TidalAccountManager.getTidalUserInfo();
        LPAccount lpAccount = new LPAccount();
        lpAccount.setSource("Tidal");
        if (tidalUserInfo != null) {
            lpAccount.setToken(tidalUserInfo.getAccess_token());
            lpAccount.setRefreshToken(tidalUserInfo.getRefresh_token());
            lpAccount.setExpiredIn(tidalUserInfo.getExpires_in());
            if (tidalUserInfo.getUser() != null) {
                lpAccount.setUserName(tidalUserInfo.getUser().getUsername());
                lpAccount.setUserId(String.valueOf(tidalUserInfo.getUser().getUserId()));
            }
        }
        return lpAccount;
    }

    /**
     * Does not keep the listener. It is handed straight to TidalAccountManager.checkPremiumState.
     */
    public void setListener(PremiumCallback accountStatusListener) {
        TidalAccountManager.checkPremiumState(accountStatusListener);
    }

    /**
     * Fetches one page of results for a single type and delivers a list with at most one
     * LPPlayMusicList. An unknown type, or a body that parses to null, yields an empty list rather
     * than an error. The trailing number tags the list kind: 1 for playlists, 2 for albums, 3 for
     * artists, 5 for tracks, the same codes fetchPlaylistsRecursively uses.
     */
    public void search(String searchKey, final String type, int loadPage, int pageSize, final PlaylistCallback onAmazonListener) {
        final String url = TidalUrls.getSearchUrl(searchKey, type, loadPage, pageSize);
        fetchData(url, new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String eTag) {
                TidalSearchResult tidalSearchResult = GsonUtils.fromJson(result, TidalSearchResult.class);
                CipherUtils.logLong("", "search result = " + GsonUtils.toJson3(tidalSearchResult));
                List<LPPlayMusicList> playMusicList = new ArrayList<>();
                if (tidalSearchResult != null) {
                    if ("artists".equalsIgnoreCase(type)) {
                        // Only the section of the result that matches type is read; the other
                        // sections are ignored.
                        playMusicList.add(tidalSearchResult.artists.getLPPlayMusicList("artists", type, "Search", type, 3));
                    } else if ("albums".equalsIgnoreCase(type)) {
                        playMusicList.add(tidalSearchResult.albums.getLPPlayMusicList("albums", type, "Search", type, 2));
                    } else if ("playlists".equalsIgnoreCase(type)) {
                        playMusicList.add(tidalSearchResult.playlists.getLPPlayMusicList("playlists", type, "Search", type, 1));
                    } else if ("tracks".equalsIgnoreCase(type)) {
                        // Tracks carry their own list URL. It defaults to the request URL and is
                        // rebuilt from the URL-encoded key, so a key such as a b goes in as a+b.
                        // If encoding throws, the request URL is kept.
                        String playMusicListUrl = url;
                        try {
                            //歌曲列表使用以URL编码后的搜索关键字生成的url
                            String encodedKey = URLEncoder.encode(searchKey, "utf-8");
                            playMusicListUrl = TidalUrls.getSearchUrl(encodedKey, type, loadPage, pageSize);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        playMusicList.add(tidalSearchResult.tracks.getLPPlayMusicList("tracks", "TIDAL SEARCH",
                                playMusicListUrl, "TIDAL SEARCH Tracks", "Search", type, false, false, 5));
                    }
                }
                // This runs on the executor thread that fetchData used, not on the caller's
                // thread.
                if (onAmazonListener != null) {
                    onAmazonListener.onPlaylistsLoaded(playMusicList);
                }
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                // Token refresh is delegated to the caller, who refreshes and then calls the given
                // TokenCallback to continue.
                if (onAmazonListener != null) {
                    onAmazonListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // The exception is logged here and then passed on unchanged to the listener.
                LogDelegate.debug("", "search error = " + e.getMessage());
                if (onAmazonListener != null) {
                    onAmazonListener.onError(e);
                }
            }
        });
    }

    /**
     * 添加收藏
     *
     * @param type            收藏类型：tracks、albums、artists、playlists;
     * @param itemId          收藏ID;
     * @param accountListener 返回接口
     */
    public void addFavorites(String type, String itemId, final PremiumCallback accountListener) {
        // An empty URL fails fast through onError, before any token is requested.
        String favoritesUrl = TidalUrls.getFavoritesUrl(type);
        if (TextUtils.isEmpty(favoritesUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get favorites url error"));
            }
            return;
        }
        try {
            // Builds a form body of the shape &key=id; for example, type tracks with id 123 gives
            // &trackIds=123, and type playlists gives &uuids=... instead.
            StringBuilder sb = new StringBuilder();
            sb.append("&");
            if ("tracks".equalsIgnoreCase(type)) {
                sb.append("trackIds");
            } else if ("albums".equalsIgnoreCase(type)) {
                sb.append("albumIds");
            } else if ("artists".equalsIgnoreCase(type)) {
                sb.append("artistIds");
            } else if ("playlists".equalsIgnoreCase(type)) {
                sb.append("uuids");
            }
            sb.append("=");
            // Encoding a null itemId throws, and the catch below turns that into onError on the
            // listener.
            String s = URLEncoder.encode(itemId, "utf-8");
            sb.append(s);
            // Favorites requests send neither a session id nor an ETag.
            postRequest(favoritesUrl, sb.toString(), "",  false, accountListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogDelegate.debug("", "favorites error = " + e.getMessage());
            if (accountListener != null) {
                accountListener.onError(e);
            }
        }
    }

    /**
     * 删除收藏
     *
     * @param type            收藏类型：tracks、albums、artists、playlists;
     * @param favoritesId     收藏ID;
     * @param accountListener 返回接口
     */
    public void deleteFavorites(String type, String favoritesId, final PremiumCallback accountListener) {
        // Removal is a DELETE on the item's own URL, with neither a session id nor an ETag.
        String favoritesUrl = TidalUrls.getFavoriteItemUrl(type, favoritesId);
        if (TextUtils.isEmpty(favoritesUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get deleteFavorites url error"));
            }
            return;
        }
        deleteRequest(favoritesUrl, "", false, accountListener);
    }

    /**
     * 删除播放列表的item
     *
     * @param playlistId      播放列表ID
     * @param index           item序号
     * @param eTag            服务器eTag
     * @param accountListener 返回接口
     */
    public void deletePlaylistItem(String playlistId, int index, String eTag, final PremiumCallback accountListener) {
        // Playlist item removal needs the session id. It forwards eTag, which goes out as
        // If-None-Match when it is not empty. index selects the entry's position in the URL.
        String playlistItemUrl = TidalUrls.getPlaylistItemUrl(playlistId, index);
        if (TextUtils.isEmpty(playlistItemUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get deleteFavorites url error"));
            }
            return;
        }
        deleteRequest(playlistItemUrl, eTag, true, accountListener);
    }

    /**
     * 创建播放列表
     *
     * @param playlistName    播放列表名称
     * @param accountListener 返回接口
     */
    public void createPlaylist(String playlistName, final PremiumCallback accountListener) {
        // The body is &title= followed by the encoded name, so My Mix is sent as &title=My+Mix. No
        // session id or ETag is sent.
        String createPlaylistUrl = TidalUrls.getCreatePlaylistUrl();
        if (TextUtils.isEmpty(createPlaylistUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get favorites url error"));
            }
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("&title");
            sb.append("=");
            String name = URLEncoder.encode(playlistName, "utf-8");
            sb.append(name);
            postRequest(createPlaylistUrl, sb.toString(), "", false, accountListener);
        } catch (Exception e) {
            e.printStackTrace();
            if (accountListener != null) {
                accountListener.onError(e);
            }
        }
    }

    /**
     * 删除播放列表
     *
     * @param playlistId      播放列表ID
     * @param accountListener 返回接口
     */
    public void deletePlaylist(String playlistId, final PremiumCallback accountListener) {
        // Unlike favorites, deleting a whole playlist requires the session id. No ETag is sent.
        String playlistsUrl = TidalUrls.getPlaylistUrl(playlistId);
        if (TextUtils.isEmpty(playlistsUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get favorites url error"));
            }
            return;
        }
        deleteRequest(playlistsUrl, "", true, accountListener);
    }

    /**
     * 获取数据
     *
     * @param url             请求的url
     * @param accountListener 回调传递接口
     */
    public void fetchData(final String url, final PremiumCallback accountListener) {
        // The GET is sent only after TidalAccountManager hands back a token. It then runs on the
        // shared executor, where the blocking execute call is allowed to wait.
        TidalAccountManager.requestAccessToken(new TokenCallback() {
            @Override
            public void onTokenReceived(final String accessToken) {
                ExecutorHolder.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("", "getdata access token received");
                        // An empty or null token is reported as an error instead of sending an
                        // unauthenticated request.
                        if (TextUtils.isEmpty(accessToken)) {
                            if (accountListener != null) {
                                accountListener.onError(new Exception("token is null..."));
                            }
                            return;
                        }
                        String result = "";
                        try {
                            Request request = new Request.Builder()
                                    .url(url)
                                    .get()
                                    .addHeader("Authorization", "Bearer " + accessToken)
                                    .build();
                            // A per-call client derived with newBuilder shares the base client's
                            // connection pool and settings.
                            OkHttpClient tidalClient = TidalHttpClient.getInstance().getClient()
                                    .newBuilder()
                                    .build();
                            Call call = tidalClient.newCall(request);
                            Response response = call.execute();
                            ResponseBody body = response.body();
                            if (body != null) {
                                // A response body can be read only once, so its text is kept in
                                // result for both the success path and the error path.
                                result = body.string();
                                body.close();
                            }
                            CipherUtils.logLong("", "getData = " + result);
                            // Success needs a 2xx status and a non-empty body. A 200 with an empty
                            // body is reported as an error that carries the code. A 404 whose body
                            // is x becomes the message "x error code = 404".
                            if (response.isSuccessful() && !TextUtils.isEmpty(result)) {
                                if (accountListener != null) {
                                    Headers headers = response.headers();
                                    Log.e("", "headers = " + headers.toString());
                                    accountListener.onPremiumResult(result, headers.get("ETag"));
                                }
                                return;
                            } else {
                                result += " error code = " + response.code();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The exception text is appended to any body already read, so the
                            // error message may contain both.
                            result += e.getMessage();
                        }
                        if (accountListener != null) {
                            accountListener.onError(new Exception(result));
                        }
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                if (accountListener != null) {
                    accountListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                // The token failure is only logged here. The listener receives a newly created
                // exception, not the original one.
                LogDelegate.debug("", "getData error = " + e.getMessage());
                if (accountListener != null) {
                    accountListener.onError(new Exception("get favorites url error"));
                }
            }
        });
    }

    /**
     * 获取栏目列表
     *
     * @param pageUrl       路径
     * @param tidalHeader     类型
     * @param accountListener 回调传递接口
     */
    public void fetchHomeLists(String pageUrl, final TidalHeader tidalHeader, final PlaylistCallback accountListener) {
        // Works in two stages. This first GET loads the page header or headers.
        // fetchPlaylistsRecursively then loads each category the first header advertises, one
        // request after another, and delivers a single onPlaylistsLoaded at the end.
        final String url = TidalUrls.getPagedUrl(pageUrl, 0, 0, false);
        fetchData(url, new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, final String eTag) {
                CipherUtils.logLong("", "getMultipleData result = " + result);
                final List<LPPlayMusicList> playlists = new ArrayList<>();
                // The body may be a JSON array of headers or a single object. The array parse is
                // tried first. When it gives null, the body is parsed as one object of the passed
                // header's class. Only the array form sets path from the first header, so the
                // single-object form keeps path empty.
                List<TidalHeader> headers = GsonUtils.fromModelJson(result, new TypeToken<List<TidalHeader>>() {
                });
                String path = "";
                if (headers == null) {
                    headers = new ArrayList<>();
                    headers.add(GsonUtils.fromJson(result, tidalHeader.getClass()));
                } else if (!headers.isEmpty()) {
                    path = path + headers.get(0).getPath();
                }
                // A one-element array, so the anonymous callbacks in fetchPlaylistsRecursively can
                // advance a shared index.
                final int[] currentIndex = {0};
                final List<String> categories = new ArrayList<>();
                if (headers != null && !headers.isEmpty()) {
                    // Categories are queued in the fixed order playlists, artists, albums, tracks,
                    // each only when the first header's flag is set. If no flag is set, the
                    // recursion finishes at once with an empty list.
                    if (headers.get(0).hasPlaylists) {
                        categories.add("playlists");
                    }
                    if (headers.get(0).hasArtists) {
                        categories.add("artists");
                    }
                    if (headers.get(0).hasAlbums) {
                        categories.add("albums");
                    }
                    if (headers.get(0).hasTracks) {
                        categories.add("tracks");
                    }
                    final String finalPath = path;
                    fetchPlaylistsRecursively(categories, currentIndex, pageUrl, finalPath, playlists, tidalHeader, accountListener);
                } else {
                    // Goes through this callback's own onError, which logs the exception and
                    // forwards it to the listener.
                    onError(new Exception("TidalHeader is null"));
                }
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                if (accountListener != null) {
                    accountListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                LogDelegate.debug("", "getMultipleData  error = " + e.getMessage());
                if (accountListener != null) {
                    accountListener.onError(e);
                }
            }
        });
    }

    /**
     * Walks the categories one at a time. Each request's callback bumps currentIndex and calls
     * back in, so requests never overlap and results land in playlists in category order. For
     * [playlists, tracks], it fetches index 0, then index 1, and at index 2 it delivers the
     * accumulated list. An empty categories list delivers an empty list immediately.
     */
    private void fetchPlaylistsRecursively(final List<String> categories, final int[] currentIndex, final String pageUrl, final String finalPath, final List<LPPlayMusicList> playlists, final TidalHeader tidalHeader, final PlaylistCallback accountListener) {
        int indexOfPlaylists = currentIndex[0];
        if (indexOfPlaylists >= categories.size()) {
            if (accountListener != null) {
                accountListener.onPlaylistsLoaded(playlists);
            }
            return;
        }
        // Playlists and albums request 4 items; artists and tracks request 50. The type codes are
        // 1 for playlists, 3 for artists, 2 for albums and 5 for tracks, with 0 for any other
        // name.
        int pageSize = 50;
        int playlistType = 0;
        if ("playlists".equalsIgnoreCase(categories.get(indexOfPlaylists))) {
            playlistType = 1;
        } else if ("artists".equalsIgnoreCase(categories.get(indexOfPlaylists))) {
            playlistType = 3;
        } else if ("albums".equalsIgnoreCase(categories.get(indexOfPlaylists))) {
            playlistType = 2;
        } else if ("tracks".equalsIgnoreCase(categories.get(indexOfPlaylists))) {
            playlistType = 5;
        }
        if ("playlists".equalsIgnoreCase(categories.get(indexOfPlaylists)) || "albums".equalsIgnoreCase(categories.get(indexOfPlaylists))) {
            pageSize = 4;
        }
        final int finalPlaylistType = playlistType;
        // The URL is pageUrl, then the path from the first header, then a slash and the category
        // name. For example, pageUrl + path + /albums is fetched with page size 4.
        final String url = TidalUrls.getPagedUrl(pageUrl + finalPath + "/" + categories.get(indexOfPlaylists), 0, pageSize, false);
        fetchData(url, new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String eTag) {
                CipherUtils.logLong("", "recursiver result = " + result);
                // A body that parses to null adds nothing, but the walk still moves on to the next
                // category.
                TidalPlayList tidalPlayList = GsonUtils.fromJson(result, TidalPlayList.class);
                if (tidalPlayList != null) {
                    // The list's path joins the passed header's path with finalPath. The request
                    // URL is stored so the list can be reloaded.
                    LPPlayMusicList lpPlayMusicList = tidalPlayList.getLPPlayMusicList(categories.get(indexOfPlaylists), tidalHeader.getHeadTitle(), url, "", categories.get(indexOfPlaylists), tidalHeader.getPath() + finalPath, false, false, finalPlaylistType);
                    CipherUtils.logLong("", "recursiver lpplaymusiclist = " + GsonUtils.toJson3(lpPlayMusicList));
                    playlists.add(lpPlayMusicList);
                }
                // Advance before recursing. The index changes only here and in onError, so each
                // category is visited exactly once per walk.
                currentIndex[0]++;
                fetchPlaylistsRecursively(categories, currentIndex, pageUrl, finalPath, playlists, tidalHeader, accountListener);
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                // Refresh is handed to the caller. The walk continues only if the caller completes
                // the given TokenCallback.
                if (accountListener != null) {
                    accountListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                // A failed category is dropped and the walk continues, so one bad section does not
                // lose the others and no error reaches the listener.
                e.printStackTrace();
                currentIndex[0]++;
                fetchPlaylistsRecursively(categories, currentIndex, pageUrl, finalPath, playlists, tidalHeader, accountListener);
            }
        });
    }

    /**
     * 添加到播放列表
     *
     * @param playlistId      播放列表ID
     * @param ids             要添加的条目ID
     * @param eTag            服务器eTag
     * @param accountListener 返回接口
     */
    public void addItemToPlaylist(String playlistId, String ids, String eTag, final PremiumCallback accountListener) {
        // The body is itemIds= followed by the encoded ids, then &toIndex=0. For example, ids 1,2
        // becomes itemIds=1%2C2&toIndex=0. The request needs the session id and forwards eTag.
        String playlistEntriesUrl = TidalUrls.getPlaylistEntriesUrl(playlistId);
        if (TextUtils.isEmpty(playlistEntriesUrl)) {
            if (accountListener != null) {
                accountListener.onError(new Exception("get favorites url error"));
            }
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("itemIds");
            sb.append("=");
            String s = URLEncoder.encode(ids, "utf-8");
            sb.append(s);
            sb.append("&toIndex=0");
            postRequest(playlistEntriesUrl, sb.toString(), eTag, true, accountListener);
        } catch (Exception e) {
            e.printStackTrace();
            LogDelegate.debug("", "addItemToPlaylists  error = " + e.getMessage());
            if (accountListener != null) {
                accountListener.onError(e);
            }
        }
    }

    /**
     * 使用POST 发送请求
     *
     * @param urlStr          请求链接
     * @param postData        请求参数
     * @param eTag            服务器eTag
     * @param ifNeedSessionID 是否需要添加SessionId
     * @param accountListener 返回接口
     */
    private void postRequest(final String urlStr, final String postData, final String eTag, final boolean ifNeedSessionID, final PremiumCallback accountListener) {
        // Follows the same token-then-executor flow as fetchData, but sends a POST with a
        // form-encoded UTF-8 body. Any 2xx counts as success, even with an empty body.
        TidalAccountManager.requestAccessToken(new TokenCallback() {
            @Override
            public void onTokenReceived(final String accessToken) {
                ExecutorHolder.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("", "getdata access token received");
                        if (TextUtils.isEmpty(accessToken)) {
                            if (accountListener != null) {
                                accountListener.onError(new Exception("token is null..."));
                            }
                            return;
                        }
                        String result = "";
                        try {
                            String sessionId = "";
                            // fetchSessionId runs on this worker thread. An empty id stops the
                            // call with an error whose message is empty, before any request is
                            // built.
                            if (ifNeedSessionID) {
                                sessionId = TidalAccountManager.fetchSessionId(TidalAccountManager.getTidalUserInfo());
                                if (TextUtils.isEmpty(sessionId)) {
                                    if (accountListener != null) {
                                        accountListener.onError(new Exception(""));
                                    }
                                    return;
                                }
                            }
                            Request.Builder builder = new Request.Builder().url(urlStr).addHeader("Authorization", "Bearer " + accessToken);
                            if (ifNeedSessionID) {
                                builder.addHeader("X-Tidal-SessionId", sessionId);
                            }
                            // A non-empty eTag goes out as If-None-Match. An empty one sends no
                            // such header.
                            if (!TextUtils.isEmpty(eTag)) {
                                builder.addHeader("If-None-Match", eTag);
                            }
                            Request request = builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), postData)).build();
                            OkHttpClient tidalClient = TidalHttpClient.getInstance().getClient()
                                    .newBuilder()
                                    .build();
                            Call call = tidalClient.newCall(request);
                            Response response = call.execute();
                            ResponseBody body = response.body();
                            if (body != null) {
                                result = body.string();
                                body.close();
                            }
                            CipherUtils.logLong("", "post = " + result);
                            // Unlike fetchData, a successful status alone is enough here, so an
                            // empty body reaches onPremiumResult as an empty string.
                            if (response.isSuccessful()) {
                                if (accountListener != null) {
                                    Headers headers = response.headers();
                                    accountListener.onPremiumResult(result, headers.get("ETag"));
                                }
                                return;
                            } else {
                                result += " error code = " + response.code();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The exception message is appended after any body text already read.
                            result += e.getMessage();
                        }
                        if (accountListener != null) {
                            accountListener.onError(new Exception(result));
                        }
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                if (accountListener != null) {
                    accountListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                // A token failure here forwards the original exception after logging it.
                e.printStackTrace();
                LogDelegate.debug("", "post  error = " + e.getMessage());
                if (accountListener != null) {
                    accountListener.onError(e);
                }
            }
        });
    }

    /**
     * 删除请求，使用方式与post 类似
     *
     * @param urlStr          请求链接
     * @param eTag            服务器eTag
     * @param ifNeedSessionID 是否需要添加SessionId
     * @param accountListener 返回接口
     */
    private void deleteRequest(final String urlStr, final String eTag, final boolean ifNeedSessionID, final PremiumCallback accountListener) {
        // Mirrors postRequest but sends a DELETE with no body. The session id is added only when
        // requested and eTag goes out as If-None-Match. Any 2xx counts as success. Otherwise the
        // error text is the body plus the status code, or the exception message.
        TidalAccountManager.requestAccessToken(new TokenCallback() {
            @Override
            public void onTokenReceived(final String accessToken) {
                ExecutorHolder.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(accessToken)) {
                            if (accountListener != null) {
                                accountListener.onError(new Exception("token is null..."));
                            }
                            return;
                        }
                        String result = "";
                        try {
                            String sessionId = "";
                            if (ifNeedSessionID) {
                                sessionId = TidalAccountManager.fetchSessionId(TidalAccountManager.getTidalUserInfo());
                                Log.e("", "session id fetched");
                                // An empty session id stops the call before the DELETE is built,
                                // with an error whose message is empty.
                                if (TextUtils.isEmpty(sessionId)) {
                                    if (accountListener != null) {
                                        accountListener.onError(new Exception(""));
                                    }
                                    return;
                                }
                            }
                            Request.Builder builder = new Request.Builder().url(urlStr).delete().addHeader("Authorization", "Bearer " + accessToken);
                            if (ifNeedSessionID) {
                                builder.addHeader("X-Tidal-SessionId", sessionId);
                            }
                            if (!TextUtils.isEmpty(eTag)) {
                                builder.addHeader("If-None-Match", eTag);
                            }
                            Request request = builder.build();
                            OkHttpClient tidalClient = TidalHttpClient.getInstance().getClient()
                                    .newBuilder()
                                    .build();
                            Call call = tidalClient.newCall(request);
                            Response response = call.execute();
                            ResponseBody body = response.body();
                            if (body != null) {
                                result = body.string();
                                body.close();
                            }
                            CipherUtils.logLong("", "delete = " + result);
                            if (response.isSuccessful()) {
                                if (accountListener != null) {
                                    Headers headers = response.headers();
                                    accountListener.onPremiumResult(result, headers.get("ETag"));
                                }
                                return;
                            } else {
                                result += " error code = " + response.code();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            result += e.getMessage();
                        }
                        if (accountListener != null) {
                            accountListener.onError(new Exception(result));
                        }
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback callback) {
                if (accountListener != null) {
                    accountListener.refreshAndRetry(callback);
                }
            }

            @Override
            public void onError(Exception e) {
                // As in postRequest, the original token exception is forwarded to the listener
                // rather than replaced.
                LogDelegate.debug("", "delete  error = " + e.getMessage());
                e.printStackTrace();
                if (accountListener != null) {
                    accountListener.onError(e);
                }
            }
        });
    }

}
