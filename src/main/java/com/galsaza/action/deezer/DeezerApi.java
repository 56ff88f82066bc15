package com.galsaza.action.deezer;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.deezer.DeezerEntry;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The Deezer browse client. Every page of the Deezer tree is one entry fetched from the url that
 * its parent entry (or the signed-in user's list_url) names, resolved by DeezerConfig; the JSON
 * answer is parsed into a {@link DeezerEntry}:
 * <pre>
 * {"id": "...", "title": "...", "name": "...", "url": "...", "picture": "...", "duration": 215,
 *  "streamUrl": "...", "message": "...", "artist": {...}, "album": {...}, "actions": [{...}],
 *  "playlists": [{"id": "...", "name": "..."}], "relatedEntry": {...},
 *  "data": {"items": [{...}], "paging": {"next": "...", "limit": 25}}}
 * </pre>
 * Each answer is kept by its url: a request returns the entry kept from the last answer at once
 * (null the first time) and asks the service again; the callback hears the new answer, or the
 * failure, on the main thread. Action urls (favorite and playlist changes) are requested the same
 * way.
 */
public class DeezerApi {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();
    private static final Map<String, DeezerEntry> cache = new HashMap<String, DeezerEntry>();

    /**
     * Hears one entry, or the failure.
     */
    public interface DeezerCallback<T> {
        void onSuccess(T result);

        void onFailure(Throwable error);
    }

    /**
     * Hears one page of a list; more is true when the page is to be added to the pages already
     * shown, false when it replaces them.
     */
    public interface ListCallback<T> {
        void onSuccess(T result, boolean more);

        void onFailure(Throwable error, boolean more);
    }

    /**
     * Returns the entry kept for the url (or null) and fetches it again for the callback. A null
     * callback only refreshes the kept entry.
     */
    public static DeezerEntry request(String url, final DeezerCallback<DeezerEntry> callback) {
        fetch(url, new Result() {
            @Override
            public void onSuccess(DeezerEntry entry) {
                if (callback != null) {
                    callback.onSuccess(entry);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
        return cached(url);
    }

    /**
     * A page of a list: as request, with more handed back to the callback as it was given.
     */
    public static DeezerEntry request(String url, final boolean more, final ListCallback<DeezerEntry> callback) {
        fetch(url, new Result() {
            @Override
            public void onSuccess(DeezerEntry entry) {
                if (callback != null) {
                    callback.onSuccess(entry, more);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error, more);
                }
            }
        });
        return cached(url);
    }

    /**
     * The genre of the given id, from the service's genre/ID address.
     */
    public static DeezerEntry requestGenre(String genreId, DeezerCallback<DeezerEntry> callback) {
        return request("genre/" + genreId, callback);
    }

    private interface Result {
        void onSuccess(DeezerEntry entry);

        void onFailure(Throwable error);
    }

    private static DeezerEntry cached(String url) {
        synchronized (cache) {
            return url == null ? null : cache.get(url);
        }
    }

    /** Parses one answer; an empty body gives an empty entry. */
    static DeezerEntry parse(String body) {
        if (body == null || body.trim().length() == 0) {
            return new DeezerEntry();
        }
        return gson.fromJson(body, DeezerEntry.class);
    }

    private static void fetch(final String url, final Result result) {
        String address = DeezerConfig.resolve(url);
        if (address == null) {
            post(result, null, new IOException("no url"));
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(address).get().build();
        } catch (IllegalArgumentException e) {
            post(result, null, e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                post(result, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body() == null ? "" : response.body().string();
                    if (!response.isSuccessful()) {
                        post(result, null, new IOException("HTTP " + response.code() + ": " + body));
                        return;
                    }
                    DeezerEntry entry = parse(body);
                    synchronized (cache) {
                        cache.put(url, entry);
                    }
                    post(result, entry, null);
                } catch (IOException | JsonParseException e) {
                    post(result, null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void post(final Result result, final DeezerEntry entry, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    result.onFailure(error);
                } else {
                    result.onSuccess(entry);
                }
            }
        });
    }
}
