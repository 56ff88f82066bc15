package com.galsaza.action.amazon;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.google.gson.Gson;
import com.zentalia.amazonmusic_library.utils.UrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Alexa on a speaker: its profile, account status, language and request sound through the
 * speaker's HTTP API, handing the sign-in code or the tokens to the speaker, and the exchange of a
 * Login with Amazon code for tokens at Amazon's token address ({@link UrlConfig#getTokenUrl()}).
 * Speaker answers reach the callback as an {@link HttpResponse}, profiles as an
 * {@link AlexaProfileInfo}.
 */
public class AmazonActions {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Told the tokens or the account status ({@link AlexaAuthCode}) or why there are none. */
    public interface AmazonCallback {
        void onSuccess(AlexaAuthCode authCode);

        void onFailure(int code, Exception error);
    }

    private static void command(DeviceItem device, String command, ResultCallback callback) {
        ApiCallbacks.forDevice(device).request(ApiCallbacks.getBaseUrl(device) + command, callback);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The speaker's Alexa profile; the callback gets an {@link AlexaProfileInfo}. */
    public static void getAlexaProfile(DeviceItem device, ResultCallback callback) {
        command(device, "getAlexaProfile", profileCallback(callback));
    }

    /** As {@link #getAlexaProfile}, through the second version of the command. */
    public static void getAlexaProfileV2(DeviceItem device, ResultCallback callback) {
        command(device, "getAlexaProfileV2", profileCallback(callback));
    }

    private static ResultCallback profileCallback(final ResultCallback callback) {
        return new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                AlexaProfileInfo profile;
                try {
                    profile = new Gson().fromJson(response.body, AlexaProfileInfo.class);
                } catch (RuntimeException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(profile);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        };
    }

    /**
     * The status of the speaker's account of a service ("ALEXA"); the callback gets an
     * {@link AlexaAuthCode} whose status is the answer ("login" or "not login").
     */
    public static void getAccountStatus(DeviceItem device, String service, final AmazonCallback callback) {
        command(device, "getAccountStatus:" + service, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                String body = response.body == null ? "" : response.body.trim();
                AlexaAuthCode status = new AlexaAuthCode();
                try {
                    status.status = body.startsWith("{") ? new JSONObject(body).optString("status") : body;
                } catch (JSONException e) {
                    callback.onFailure(response.code, e);
                    return;
                }
                callback.onSuccess(status);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(-1, e);
            }
        });
    }

    /** The language Alexa speaks on the speaker; the answer's body is its code. */
    public static void getAlexaLanguage(DeviceItem device, ResultCallback callback) {
        command(device, "getAlexaLanguage", callback);
    }

    public static void setAlexaLanguage(DeviceItem device, String languageCode, ResultCallback callback) {
        command(device, "setAlexaLanguage:" + languageCode, callback);
    }

    /** The speaker's Alexa sound settings, as JSON in the answer's body. */
    public static void getAlexaSound(DeviceItem device, ResultCallback callback) {
        command(device, "getAlexaSound", callback);
    }

    /** Turns the sound played at the start of a request on (1) or off (0). */
    public static void setRequestSound(DeviceItem device, int on, ResultCallback callback) {
        command(device, "setAlexaRequestSound:" + on, callback);
    }

    /** Hands the sign-in code and its redirect url to the speaker; it answers "OK". */
    public static void setCodeForSpeaker(DeviceItem device, String code, String redirectUrl, ResultCallback callback) {
        command(device, "setAlexaAuthCode:" + encode(code) + ":" + encode(redirectUrl), callback);
    }

    /** Hands the access and refresh tokens to the speaker; it answers "OK". */
    public static void setAmazonAccessToken(DeviceItem device, String accessToken, String refreshToken, ResultCallback callback) {
        command(device, "setAlexaAccessToken:" + encode(accessToken) + ":" + encode(refreshToken), callback);
    }

    /** Asks the speaker for an auth code of the cloud at cloudUrl for the client id. */
    public static void getAuthCode(DeviceItem device, String cloudUrl, String clientId, ResultCallback callback) {
        command(device, "getAuthCode:" + encode(cloudUrl) + ":" + encode(clientId), callback);
    }

    /**
     * Exchanges a Login with Amazon code for tokens with the profile's client. The callback gets
     * an {@link AlexaAuthCode} with tokenType "access_token" and both tokens, or the HTTP status
     * and the error.
     */
    public static void getAmazonTokenByCode(AlexaProfileInfo profile, String code, final AmazonCallback callback) {
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code == null ? "" : code)
                .add("client_id", profile.client_id == null ? "" : profile.client_id)
                .add("client_secret", profile.client_secert == null ? "" : profile.client_secert)
                .add("redirect_uri", profile.url == null ? "" : profile.url)
                .build();
        Request request = new Request.Builder().url(UrlConfig.getTokenUrl()).post(body).build();
        CLIENT.newCall(request).enqueue(new Callback() {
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
                    if (!response.isSuccessful() || !json.has("access_token")) {
                        final Exception error = new IOException(json.optString("error_description", json.optString("error", text)));
                        MAIN.post(() -> callback.onFailure(status, error));
                        return;
                    }
                    final AlexaAuthCode auth = new AlexaAuthCode();
                    auth.tokenType = "access_token";
                    auth.accessToken = json.getString("access_token");
                    auth.refreshToken = json.optString("refresh_token");
                    MAIN.post(() -> callback.onSuccess(auth));
                } catch (final JSONException e) {
                    MAIN.post(() -> callback.onFailure(status, e));
                }
            }
        });
    }
}
