/*
 * Wraps the QingTing open API. requestSource posts for an access token and stores it as the
 * ActionManager session. The other requests take that token as an argument, get their address from
 * QingTingUrls and go out through the shared HttpClient. Each answer body is parsed as JSON and
 * the objects in its "data" array become model entries, which are handed to that request's
 * callback interface. A body that cannot be parsed, including one whose result is not an
 * HttpResponse, is caught and reported through the same onFailure as a transport failure.
 */
package com.galsaza.action.qingtingfm;

import com.galsaza.action.qingting.ActionManager;
import com.galsaza.action.qingting.QingTingUrls;
import com.galsaza.model.qingting.Track;
import com.galsaza.model.qingtingfm.ActionResult;
import com.galsaza.model.qingtingfm.ClassifyItem;
import com.galsaza.model.qingtingfm.MediaItem;
import com.galsaza.model.qingtingfm.StationItem;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The QingTing API client: the session token, the station and programme categories, and the
 * programmes of an album, at the addresses {@link QingTingUrls} names.
 */
public class QingTingRequest {
    /** Told the new session, or the failure. */
    public interface SourceCallback {
        void onSuccess(ActionResult result);

        void onFailure(Throwable error);
    }

    /** Told the entries of a category list, or the failure. */
    public interface ListCallback {
        void onSuccess(List<MediaItem> lists);

        void onFailure(Throwable error);
    }

    /** Told the album's total and one page of its programmes, or the failure. */
    public interface TracksCallback {
        void onSuccess(int total, List<Track> tracks);

        void onFailure(Throwable err);
    }

    /** The "data" array of an answer (empty when it has none). */
    static JSONArray dataOf(JSONObject obj) {
        // optJSONArray gives null when "data" is missing or is not an array. Returning an empty
        // array instead lets every loop below run zero times without its own null check.
        JSONArray data = obj.optJSONArray("data");
        return data == null ? new JSONArray() : data;
    }

    /**
     * Every GET here goes through this one line, so a change in how requests are sent applies to
     * all of the list, track and search calls at once.
     */
    private static void get(String url, final ResultCallback callback) {
        HttpClient.getInstance().get(url, callback);
    }

    /** Requests an access token and keeps it as the session. */
    public static void requestSource(final SourceCallback cb) {
        // The grant type travels in the query string built by getAccessUrl, so the form body is
        // posted as an empty parameter list.
        HttpClient.getInstance().post(QingTingUrls.getAccessUrl(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject obj = new JSONObject(((HttpResponse) result).body);
                    ActionResult session = new ActionResult();
                    // If the fields are absent the token is empty and expiresIn is 0 rather than
                    // the call failing, and that empty session still replaces the stored one.
                    session.token = obj.optString("access_token", "");
                    session.expiresIn = obj.optLong("expires_in", 0);
                    // The session is stored before the callback runs, so code in the callback that
                    // reads ActionManager's session already sees the new token.
                    ActionManager.getInstance().setSession(session);
                    cb.onSuccess(session);
                } catch (Exception e) {
                    cb.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        }, new ArrayList<com.galsaza.utils.IotResponses.ApiCallbacks.NameValuePair>());
    }

    /** The live-station categories. */
    public static void requestStations(String token, ListCallback cb) {
        // With false, each entry is built as a StationItem.
        requestList(QingTingUrls.getStationCategoriesUrl(token), false, cb);
    }

    /** The on-demand programme categories. */
    public static void requestFavorites(String token, ListCallback cb) {
        // With true, each entry is built as a ClassifyItem instead of a StationItem.
        requestList(QingTingUrls.getFavoritesUrl(token), true, cb);
    }

    private static void requestList(String url, final boolean classify, final ListCallback cb) {
        get(url, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    // The cast and the parse both sit inside the try, so a result that is not an
                    // HttpResponse or a body that is not JSON ends in onFailure.
                    JSONArray data = dataOf(new JSONObject(((HttpResponse) result).body));
                    List<MediaItem> items = new ArrayList<MediaItem>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        // optJSONObject gives null for entries that are not objects. These are
                        // skipped, so the list can be shorter than the data array.
                        if (o == null) {
                            continue;
                        }
                        MediaItem item = classify ? new ClassifyItem() : new StationItem();
                        item.id = o.optLong("id", 0);
                        // "name" is preferred, with "title" as the fallback and an empty string
                        // when neither is present; for example {"id":5,"title":"News"} gives id 5
                        // and title "News".
                        item.title = o.optString("name", o.optString("title", ""));
                        items.add(item);
                    }
                    cb.onSuccess(items);
                } catch (Exception e) {
                    cb.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        });
    }

    /** A page (1-based) of an album's programmes. */
    public static void getAlbumTracks(String token, long albumId, int pageNo, int pageSize, final TracksCallback cb) {
        get(QingTingUrls.getAlbumTracksUrl(token, albumId, pageNo, pageSize), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONObject obj = new JSONObject(((HttpResponse) result).body);
                    JSONArray data = dataOf(obj);
                    List<Track> tracks = new ArrayList<Track>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        if (o != null) {
                            Track track = new Track();
                            track.parse(o);
                            tracks.add(track);
                        }
                    }
                    // The album total comes from the answer's "total". When that field is absent
                    // it falls back to the size of this page, so 20 parsed tracks with no total
                    // report 20.
                    cb.onSuccess(obj.optInt("total", tracks.size()), tracks);
                } catch (Exception e) {
                    cb.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        });
    }

    /** Told the albums a search found, or the failure. */
    public interface SearchCallback {
        void onSuccess(List<com.galsaza.model.qingting.album.QingTingAlbum> albums);

        void onFailure(Throwable error);
    }

    /** The on-demand albums whose names match keyword. */
    public static void searchAlbums(String token, String keyword, final SearchCallback cb) {
        get(QingTingUrls.getSearchUrl(token, keyword), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                try {
                    JSONArray data = dataOf(new JSONObject(((HttpResponse) result).body));
                    List<com.galsaza.model.qingting.album.QingTingAlbum> albums =
                            new ArrayList<com.galsaza.model.qingting.album.QingTingAlbum>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o = data.optJSONObject(i);
                        if (o == null) {
                            continue;
                        }
                        com.galsaza.model.qingting.album.QingTingAlbum album = new com.galsaza.model.qingting.album.QingTingAlbum();
                        album.id = o.optLong("id", 0);
                        // The order is the reverse of requestList: "title" is tried first here,
                        // then "name".
                        album.name = o.optString("title", o.optString("name", ""));
                        album.title = album.name;
                        JSONObject thumbs = o.optJSONObject("thumbs");
                        if (thumbs != null) {
                            // Every key of the thumbs object is copied into album.thumbs, whatever
                            // sizes the answer carries.
                            java.util.Iterator<String> keys = thumbs.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                album.thumbs.put(key, thumbs.optString(key));
                            }
                            // coverUrl and imageUrl both take "large_thumb", or an empty string
                            // when that key is missing. Without a thumbs object both keep whatever
                            // values the album starts with.
                            album.coverUrl = thumbs.optString("large_thumb", "");
                            album.imageUrl = album.coverUrl;
                        }
                        albums.add(album);
                    }
                    cb.onSuccess(albums);
                } catch (Exception e) {
                    cb.onFailure(e);
                }
            }

            @Override
            public void onFailure(Exception e) {
                cb.onFailure(e);
            }
        });
    }
}
