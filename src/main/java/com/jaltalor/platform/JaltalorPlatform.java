/*
 * Client for the platform's web service. The static state set by init, setDeviceId and
 * saveAccessToken feeds each request. get and post sign the parameters, send them through one
 * shared OkHttpClient and report the outcome through a JsonAnswer. Each public query fills a
 * sorted parameter map, sends it and turns the JSON answer into SDK objects or a boolean for its
 * own callback. enqueue runs on OkHttp's threads but posts each answer and failure to the main
 * thread, so callbacks may touch views. init must run first, since the stored token is read
 * through the Application it saves.
 */
package com.jaltalor.platform;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltalor.platform.sdk.AlbumCore;
import com.jaltalor.platform.sdk.XmlyAlbum;
import com.jaltalor.platform.sdk.XmlyAudioUrl;
import com.jaltalor.platform.sdk.XmlyPage;
import com.jaltalor.platform.sdk.XmlyResource;
import com.jaltalor.platform.sdk.XmlyTrack;
import com.jaltalor.platform.sdk.burl.GetBurl;
import com.jaltalor.platform.sdk.config.JaltalorSetting;
import com.jaltalor.platform.sdk.user.BoughtAlbum;
import com.jaltalor.platform.sdk.user.SubscribedAlbum;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Entry point of the platform SDK: it is given the app's key, secret and device, talks to the
 * service at JaltalorSetting.getBaseUrl(), and answers on the main thread. Requests carry the app
 * key, the device id, a signature over the sorted parameters and, once the user has signed in
 * through LoginActivity, the user's access token.
 */
public class JaltalorPlatform {

    /**
     * How the SDK is used. In Data mode it only supplies data and pages; playback is left to the
     * app.
     */
    public enum SDKMode {
        Data
    }

    /**
     * Told when an album is picked on one of the SDK's pages.
     */
    public interface AlbumDetailCallback {
        void onAlbumDetail(Activity activity, AlbumCore albumCore);
    }

    /**
     * Package-private, so other classes in this package can read or write the same stored token.
     */
    static final String PREFS = "jaltalor_platform";
    static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Number of tracks asked for on each album page.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Static and shared by all calls; a later init replaces the values for every request after it.
     */
    private static Application application;
    private static String appKey;
    private static String appSecret;
    private static String sn;
    private static String deviceId;
    private static SDKMode sdkMode = SDKMode.Data;
    private static AlbumDetailCallback albumDetailCallback;

    /**
     * Bound to the main looper, so every posted answer, failure and login-state runnable runs on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Gson gson = new Gson();
    private static OkHttpClient client;

    public static void init(Application app, String key, String secret, String serialNumber) {
        application = app;
        appKey = key;
        appSecret = secret;
        sn = serialNumber;
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public static void setSDKMode(SDKMode mode) {
        sdkMode = mode;
    }

    public static SDKMode getSDKMode() {
        return sdkMode;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAlbumDetailCallback(AlbumDetailCallback callback) {
        albumDetailCallback = callback;
    }

    /**
     * Hands a picked album to the callback set by the app; nothing happens without one.
     */
    public static void openAlbumDetail(Activity activity, AlbumCore albumCore) {
        if (albumDetailCallback != null) {
            albumDetailCallback.onAlbumDetail(activity, albumCore);
        }
    }

    /**
     * Runs loggedIn when a user access token is stored, else notLoggedIn, on the main thread.
     */
    public static void queryLoginState(Runnable loggedIn, Runnable notLoggedIn) {
        // The token is read at call time. The runnable is always posted, so it runs later even
        // when the caller is already on the main thread; a null runnable for the chosen branch
        // means nothing runs.
        final Runnable next = TextUtils.isEmpty(getAccessToken()) ? notLoggedIn : loggedIn;
        if (next != null) {
            mainHandler.post(next);
        }
    }

    /**
     * Null before init and when no token has been saved.
     */
    static String getAccessToken() {
        if (application == null) {
            return null;
        }
        return application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void saveAccessToken(Context context, String token) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk later, so
        // getAccessToken sees the new token right away.
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply();
    }

    /**
     * Fetches the first page of the album's tracks.
     */
    public static void queryAlbumDetail(AlbumCore albumCore, XmlyResource.AlbumDetailPage receiver) {
        // Pages are numbered from 1.
        queryAlbumPage(albumCore, 1, receiver);
    }

    /**
     * Fetches one page of the album's tracks: GET albums/browse. The answer holds the album's
     * fields, "tracks", "current_page", "total_page" and "total_count".
     */
    public static void queryAlbumPage(final AlbumCore albumCore, int page, final XmlyResource.AlbumDetailPage receiver) {
        // A TreeMap keeps the keys sorted, the order the signature text is built in.
        Map<String, String> params = new TreeMap<>();
        params.put("album_id", albumCore.getAlbumId());
        params.put("page", String.valueOf(page));
        params.put("count", String.valueOf(PAGE_SIZE));
        get("/albums/browse", params, new JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // The album's own fields are read from the top level of the same answer that holds
                // the tracks.
                XmlyAlbum album = gson.fromJson(answer, XmlyAlbum.class);
                List<XmlyTrack> tracks = new ArrayList<>();
                // A missing "tracks" gives an empty list, not a failure.
                JsonArray array = answer.has("tracks") ? answer.getAsJsonArray("tracks") : new JsonArray();
                for (JsonElement element : array) {
                    tracks.add(gson.fromJson(element, XmlyTrack.class));
                }
                // Missing or null counts become 0; for example, an answer with only "total_page":
                // 3 gives current page 0 and total count 0.
                XmlyPage xmlyPage = new XmlyPage(albumCore, receiver, intOf(answer, "current_page"),
                        intOf(answer, "total_page"), intOf(answer, "total_count"));
                receiver.onPageSuccess(album, tracks, xmlyPage);
            }

            @Override
            public void onFailure(Exception e) {
                // Network, HTTP and parse failures and exceptions thrown while handling the answer
                // all arrive here, on the main thread.
                receiver.onPageFailure(e);
            }
        });
    }

    /**
     * Fetches the play URLs of the tracks: GET tracks/get_batch, answered with "tracks", each with
     * its id and play URL. Paid tracks are asked for with the user's token.
     */
    public static void getBatchAudioUrl(String[] trackIds, boolean paid, GetBurl.PlayDeviceType deviceType, String playDeviceId,
                                        String serialNumber, final GetBurl.BatchAudioUrlCallback callback) {
        Map<String, String> params = new TreeMap<>();
        // Ids are joined with commas, so {"7", "9"} is sent as "7,9".
        params.put("ids", TextUtils.join(",", trackIds));
        params.put("device_type", deviceType.name());
        // Optional values are left out when null, so they appear in neither the query nor the
        // signature.
        if (playDeviceId != null) {
            params.put("play_device_id", playDeviceId);
        }
        if (serialNumber != null) {
            params.put("sn", serialNumber);
        }
        // The token goes only with paid requests, and only when one is stored.
        if (paid && getAccessToken() != null) {
            params.put("access_token", getAccessToken());
        }
        get("/tracks/get_batch", params, new JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // One entry per element of "tracks"; the list can hold fewer entries than the ids
                // asked for when the answer has fewer.
                List<XmlyAudioUrl> urls = new ArrayList<>();
                JsonArray array = answer.has("tracks") ? answer.getAsJsonArray("tracks") : new JsonArray();
                for (JsonElement element : array) {
                    urls.add(gson.fromJson(element, XmlyAudioUrl.class));
                }
                callback.onBatchAudioUrlSuccess(urls);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onBatchAudioUrlFailure(e);
            }
        });
    }

    public static void subscribeAlbum(AlbumCore albumCore, SubscribedAlbum.SubscribeCallback callback) {
        changeSubscription(albumCore, true, callback);
    }

    public static void unsubscribeAlbum(AlbumCore albumCore, SubscribedAlbum.SubscribeCallback callback) {
        changeSubscription(albumCore, false, callback);
    }

    /**
     * POST subscribe/add_or_delete, answered with "result" true when the change was made.
     */
    private static void changeSubscription(AlbumCore albumCore, boolean subscribe, final SubscribedAlbum.SubscribeCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("album_id", albumCore.getAlbumId());
        // 1 adds the subscription and 0 removes it.
        params.put("operation_type", subscribe ? "1" : "0");
        params.put("access_token", String.valueOf(getAccessToken()));
        post("/subscribe/add_or_delete", params, new JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                // A missing or null "result" counts as false.
                callback.onSuccess(booleanOf(answer, "result"));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * GET subscribe/has_subscribed, answered with "result".
     */
    public static void hasSubscribeAlbum(AlbumCore albumCore, final SubscribedAlbum.SubscribeCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("album_id", albumCore.getAlbumId());
        params.put("access_token", String.valueOf(getAccessToken()));
        get("/subscribe/has_subscribed", params, new JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                callback.onSuccess(booleanOf(answer, "result"));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * GET pay/album_bought, answered with "result"; anything but true counts as not bought.
     */
    public static void hasBoughtAlbum(AlbumCore albumCore, final BoughtAlbum.HasBoughtAlbumCallback callback) {
        Map<String, String> params = new TreeMap<>();
        params.put("album_id", albumCore.getAlbumId());
        params.put("access_token", String.valueOf(getAccessToken()));
        get("/pay/album_bought", params, new JsonAnswer() {
            @Override
            public void onAnswer(JsonObject answer) {
                callback.onSuccess(booleanOf(answer, "result"));
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * Buying is not offered in this app: the user is told so and the album stays unpaid.
     */
    public static void startPayAlbumActivityForResult(FragmentActivity activity, XmlyAlbum album, int requestCode) {
        Toast.makeText(activity, "Purchase is not available", Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the JSON answer of a request, or its failure, on the main thread.
     */
    public interface JsonAnswer {
        /**
         * Runs on the main thread. A RuntimeException thrown here is passed to onFailure of the
         * same answer.
         */
        void onAnswer(JsonObject answer);

        void onFailure(Exception e);
    }

    /**
     * A signed GET of path under the service address, for the SDK's own pages.
     */
    public static void requestJson(String path, Map<String, String> params, JsonAnswer answer) {
        get(path, params, answer);
    }

    /**
     * Synchronized, so threads making their first request together still share one client with
     * 15-second connect and read timeouts.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    static void get(String path, Map<String, String> params, JsonAnswer answer) {
        // HttpUrl.parse returns null for a URL it cannot parse. The failure is then posted like
        // any other, instead of being thrown to the caller.
        HttpUrl base = HttpUrl.parse(JaltalorSetting.getBaseUrl() + path);
        if (base == null) {
            deliverFailure(answer, new IOException("bad url " + JaltalorSetting.getBaseUrl() + path));
            return;
        }
        HttpUrl.Builder url = base.newBuilder();
        // addQueryParameter encodes each value; the signature was taken over the raw, unencoded
        // values.
        for (Map.Entry<String, String> entry : signed(params).entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        enqueue(new Request.Builder().url(url.build()).get().build(), answer);
    }

    /**
     * The signed parameters go in a form body, not in the URL.
     */
    static void post(String path, Map<String, String> params, JsonAnswer answer) {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : signed(params).entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse; it is
            // reported through the answer.
            request = new Request.Builder().url(JaltalorSetting.getBaseUrl() + path).post(body.build()).build();
        } catch (IllegalArgumentException e) {
            deliverFailure(answer, e);
            return;
        }
        enqueue(request, answer);
    }

    /**
     * Adds app_key, device_id and sig, the MD5 hex of the sorted "k=v&..." text followed by the
     * app secret.
     */
    private static Map<String, String> signed(Map<String, String> params) {
        // The caller's map is copied, so it is not changed; app_key and device_id join the sorted
        // keys before the text is built.
        Map<String, String> all = new TreeMap<>(params);
        all.put("app_key", String.valueOf(appKey));
        all.put("device_id", String.valueOf(deviceId));
        // Example: album_id=5 and page=1, with app key k and device id d, give
        // "album_id=5&app_key=k&device_id=d&page=1" followed by the secret.
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : all.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        text.append(appSecret == null ? "" : appSecret);
        // sig is added after the text is built, so it is not part of what it signs.
        all.put("sig", md5Hex(text.toString()));
        return all;
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF keeps negative bytes from printing as long hex; each byte
                // gives two lowercase digits, 32 in all.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            // On any exception the signature is left empty and the request is still sent.
            return "";
        }
    }

    /**
     * Called on the caller's thread; the callback runs on an OkHttp thread, and each path ends by
     * posting to the main thread.
     */
    private static void enqueue(Request request, final JsonAnswer answer) {
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(answer, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body;
                try {
                    // The body is read before the status check, so an HTTP failure message
                    // includes it; string() reads the whole body and closes it.
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    deliverFailure(answer, e);
                    return;
                }
                // Any status outside 200 to 299 is a failure.
                if (!response.isSuccessful()) {
                    deliverFailure(answer, new IOException("HTTP " + response.code() + " " + body));
                    return;
                }
                final JsonObject json;
                try {
                    // Text that is not a JSON object, such as an array or malformed input, becomes
                    // a failure here rather than reaching onAnswer.
                    json = JsonParser.parseString(body).getAsJsonObject();
                } catch (Exception e) {
                    deliverFailure(answer, e);
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            answer.onAnswer(json);
                        } catch (RuntimeException e) {
                            answer.onFailure(e);
                        }
                    }
                });
            }
        });
    }

    private static void deliverFailure(final JsonAnswer answer, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                answer.onFailure(e);
            }
        });
    }

    /**
     * Missing or null gives 0; a value that is not a number throws, and enqueue reports that as a
     * failure.
     */
    private static int intOf(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsInt() : 0;
    }

    private static boolean booleanOf(JsonObject json, String name) {
        // Missing or null gives false.
        return json.has(name) && !json.get(name).isJsonNull() && json.get(name).getAsBoolean();
    }
}
