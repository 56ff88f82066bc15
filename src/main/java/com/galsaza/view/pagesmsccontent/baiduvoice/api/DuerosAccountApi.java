package com.galsaza.view.pagesmsccontent.baiduvoice.api;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * DuerOS (Baidu voice) on a speaker: its login status and bound account through the speaker's
 * HTTP API, handing tokens to the speaker, and the exchange of a Baidu sign-in code for tokens at
 * Baidu's OAuth address ({@link #getOAuthUrl()}).
 */
public class DuerosAccountApi {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Told the login state or the tokens ({@link DuerosLoginInfo}), or why there are none. */
    public interface DuerosLoginCallback {
        void onSuccess(DuerosLoginInfo info);

        void onFailure(int code, Exception error);
    }

    /** Told the account the speaker is bound to, or why it is not known. */
    public interface DuerosAccountCallback {
        void onSuccess(DuerosAccount account);

        void onFailure(int code, Exception error);
    }

    /** Baidu's OAuth address; the system property {@code baidu.oauth.url} points it elsewhere. */
    public static String getOAuthUrl() {
        return System.getProperty("baidu.oauth.url", "https://openapi.baidu.com/oauth/2.0/");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void command(DeviceItem device, String command, ResultCallback callback) {
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + command, callback);
    }

    /** The speaker's login status for the service; msg of the answer is "login" or "not login". */
    public static void getLoginInfo(DeviceItem device, String service, final DuerosLoginCallback callback) {
        command(device, "getDuerosLoginStatus:" + service, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                DuerosLoginInfo info = new DuerosLoginInfo();
                info.msg = response.body == null ? "" : response.body.trim();
                callback.onSuccess(info);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(-1, e);
            }
        });
    }

    /** The Baidu account the speaker is bound to, read from its JSON answer. */
    public static void fetchAccount(DeviceItem device, final DuerosAccountCallback callback) {
        command(device, "getDuerosAccount", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                DuerosAccount account;
                try {
                    account = new Gson().fromJson(response.body, DuerosAccount.class);
                } catch (RuntimeException e) {
                    callback.onFailure(response.code, e);
                    return;
                }
                if (account == null) {
                    callback.onFailure(response.code, new IOException("empty answer"));
                    return;
                }
                callback.onSuccess(account);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(-1, e);
            }
        });
    }

    /** Hands the access and refresh tokens to the speaker. */
    public static void setAccessToken(DeviceItem device, String accessToken, String refreshToken, ResultCallback callback) {
        command(device, "setDuerosAccessToken:" + encode(accessToken) + ":" + encode(refreshToken), callback);
    }

    /**
     * Exchanges the code of the Baidu sign-in page for tokens with the account's client. The
     * callback gets a {@link DuerosLoginInfo} with requestType "access_token" and both tokens.
     */
    public static void getTokenByCode(DuerosAccount account, String code, final DuerosLoginCallback callback) {
        String url = getOAuthUrl() + "token?grant_type=authorization_code"
                + "&code=" + encode(code)
                + "&client_id=" + encode(account.clientId)
                + "&redirect_uri=" + encode(account.redirectUri);
        CLIENT.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                MAIN.post(() -> callback.onFailure(-1, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int status = response.code();
                String text;
                try {
                    text = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                } finally {
                    response.close();
                }
                try {
                    JSONObject json = new JSONObject(text);
                    if (!json.has("access_token")) {
                        final Exception error = new IOException(json.optString("error_description", json.optString("error", text)));
                        MAIN.post(() -> callback.onFailure(status, error));
                        return;
                    }
                    final DuerosLoginInfo info = new DuerosLoginInfo();
                    info.requestType = "access_token";
                    info.access_token = json.getString("access_token");
                    info.refresh_token = json.optString("refresh_token");
                    MAIN.post(() -> callback.onSuccess(info));
                } catch (final JSONException e) {
                    MAIN.post(() -> callback.onFailure(status, e));
                }
            }
        });
    }
}
