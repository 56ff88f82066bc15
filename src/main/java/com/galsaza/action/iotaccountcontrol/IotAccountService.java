/*
 * Turns each account, device, project and skill operation into an HTTP request on one shared
 * OkHttp client and hands the outcome back on the main thread. The public methods only choose a
 * path, an access token and the JSON fields. get and post build the request through builder, and
 * send runs it asynchronously. Bodies come from fields, which drops null values, and from putJson,
 * which nests Gson-serialised objects. Several methods read the stored token from
 * IOTLocalPreference instead of taking one, and enableSkill and the reportEvent overloads adapt
 * the result to other callback types.
 */
package com.galsaza.action.iotaccountcontrol;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.iotaccountcontrol.autoenable.PageCallback;
import com.galsaza.view.iotaccountcontrol.model.callback.GetPDADeviceInfoCallBack;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the IoT account cloud: sign-up, sign-in, passwords, tokens, devices, projects and
 * skills. Every request goes to {@link #getBaseUrl()} and its answer (an {@link HttpResponse}) is
 * handed to the callback on the main thread; a request that fails on the network is reported
 * through {@code onFailure}. Used from Java as {@code IotAccountService.Companion.getInstance()}.
 */
public class IotAccountService {

    /** The service; named as the Kotlin companion its callers reach it through. */
    public static final IotAccountService Companion = new IotAccountService();

    /**
     * Content type of every POST body; the JSON text is sent as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Handler on the main looper. send posts each callback through it because OkHttp calls back on
     * its own worker threads, so callers may touch the UI directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One client serves all requests, so connections and threads are pooled. A request that
     * neither connects nor reads within 15 seconds ends in onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Used only by putJson, to turn device-info objects into JSON.
     */
    private final Gson gson = new Gson();

    /**
     * Returns the same shared instance as the Companion field.
     */
    public static IotAccountService getInstance() {
        return Companion;
    }

    /** The cloud's address; the system property {@code iot.cloud.url} points it elsewhere. */
    public static String getBaseUrl() {
        // Read again on every request, so setting the property takes effect from the next call;
        // the configured cloud URL is used while it is unset.
        return System.getProperty("iot.cloud.url", IotCloudConfig.INSTANCE.getCloudUrl());
    }

    /**
     * No token is passed because the account does not exist yet, so builder adds no Authorization
     * header.
     */
    public void signUp(String username, String password, String phone, ApiCallbacks.Callback2 callback) {
        post("/user/signup", null, fields("username", username, "password", password, "phone", phone), callback);
    }

    public void signIn(String username, String password, ApiCallbacks.Callback2 callback) {
        post("/user/login", null, fields("username", username, "password", password), callback);
    }

    public void verifyAccount(String username, String code, ApiCallbacks.Callback2 callback) {
        post("/user/confirm", null, fields("username", username, "code", code), callback);
    }

    public void resendConfirmCode(String username, ApiCallbacks.Callback2 callback) {
        post("/user/confirm/resend", null, fields("username", username), callback);
    }

    public void forgotPassword(String username, ApiCallbacks.Callback2 callback) {
        post("/user/password/forgot", null, fields("username", username), callback);
    }

    public void resetPassword(String username, String password, String code, ApiCallbacks.Callback2 callback) {
        post("/user/password/reset", null, fields("username", username, "password", password, "code", code), callback);
    }

    /**
     * encode turns a null username into an empty query value rather than the text null.
     */
    public void lookupMemberByUsername(String username, ApiCallbacks.Callback2 callback) {
        get("/user/lookup?username=" + encode(username), null, callback);
    }

    public void lookupMemberByEmail(String email, ApiCallbacks.Callback2 callback) {
        get("/user/lookup?email=" + encode(email), null, callback);
    }

    public void lookupMemberUid(String accessToken, ApiCallbacks.Callback2 callback) {
        get("/user/member", accessToken, callback);
    }

    public void refreshToken(String accessToken, String refreshToken, ApiCallbacks.Callback2 callback) {
        post("/user/token/refresh", accessToken, fields("refreshToken", refreshToken), callback);
    }

    /** Signs the stored user out with the stored access token. */
    public void logout(ApiCallbacks.Callback2 callback) {
        // If no token is stored, or it is empty, builder sends the request without an
        // Authorization header; the body is an empty JSON object.
        post("/user/logout", IOTLocalPreference.Companion.getAccessToken(), fields(), callback);
    }

    public void getVerifiedCode(ApiCallbacks.Callback2 callback) {
        get("/user/code/verified", IOTLocalPreference.Companion.getAccessToken(), callback);
    }

    public void getAuthCode(String accessToken, ApiCallbacks.Callback2 callback) {
        get("/user/code", accessToken, callback);
    }

    /** Exchanges an auth code that a speaker handed out for the tokens of its user. */
    public void exchangeAuthCode(String authCode, ApiCallbacks.Callback2 callback) {
        // The client id from IotCloudConfig goes along with the code; if it is null, fields simply
        // leaves it out of the body.
        post("/user/code/exchange", null, fields("code", authCode, "clientId", IotCloudConfig.INSTANCE.getClientId()), callback);
    }

    public void getPidByAppId(String accessToken, ApiCallbacks.Callback2 callback) {
        get("/project/list?clientId=" + encode(IotCloudConfig.INSTANCE.getClientId()), accessToken, callback);
    }

    public void getSkillByProjectId(String projectId, ApiCallbacks.Callback2 callback) {
        get("/project/skills?projectId=" + encode(projectId), IOTLocalPreference.Companion.getAccessToken(), callback);
    }

    public void getSkillState(String memberUid, String skillId, ApiCallbacks.Callback2 callback) {
        get("/skill/state?memberUid=" + encode(memberUid) + "&skillId=" + encode(skillId),
                IOTLocalPreference.Companion.getAccessToken(), callback);
    }

    /**
     * Enables a skill for the Amazon account whose token is given, with the auth code of the
     * cloud; the page callback is told the HTTP status and the answer's text.
     */
    public void enableSkill(String amazonAccessToken, String authCode, String skillId, String stage,
                            AlexaProfileInfo profileInfo, final PageCallback callback) {
        // redirectUri is omitted when profileInfo is null, because fields skips null values.
        JSONObject body = fields("accessToken", amazonAccessToken, "authCode", authCode, "skillId", skillId,
                "stage", stage, "redirectUri", profileInfo == null ? null : profileInfo.url);
        post("/skill/enable", IOTLocalPreference.Companion.getAccessToken(), body, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                HttpResponse response = (HttpResponse) result;
                // Any HTTP status lands here, since send reports every response as success, so the
                // page callback must check the code itself. A missing body becomes an empty
                // string.
                callback.onResult(response.code, response.body == null ? "" : response.body);
            }

            @Override
            public void onFailure(Exception e) {
                // -1 marks a network or read failure; String.valueOf turns a null message into the
                // text null.
                callback.onResult(-1, String.valueOf(e.getMessage()));
            }
        });
    }

    /** Reports to the cloud that the devices should be discovered again. */
    public void reportEvent(String accessToken, ApiCallbacks.Callback2 callback) {
        // All three reportEvent overloads end here with the same body; only the callback type
        // differs.
        post("/device/event", accessToken, fields("event", "discover"), callback);
    }

    public void reportEvent(String accessToken, final ApiCallbacks.ApiCallback callback) {
        // Adapts an ApiCallback: success passes the HttpResponse on, and failure goes to onError.
        reportEvent(accessToken, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    public void reportEvent(String accessToken, final ApiCallbacks.RequestCallback callback) {
        // The same adaptation for a RequestCallback.
        reportEvent(accessToken, new ApiCallbacks.Callback2<Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** Updates the cloud's record of a device and its endpoints. */
    public void updateDevice(String uuid, String mac, String name, GetPDADeviceInfoCallBack pdaInfo,
                             ApiCallbacks.Callback2 callback) {
        JSONObject body = fields("uuid", uuid, "mac", mac, "name", name);
        // Added only when pdaInfo is non-null, as a nested object under the key pda.
        putJson(body, "pda", pdaInfo);
        post("/device/update", IOTLocalPreference.Companion.getAccessToken(), body, callback);
    }

    /** Adds a device with its endpoints to the signed-in account. */
    public void addDevice(String name, String type, String uuid, String mac, String serial, String category,
                          String endpointId, GetPDADeviceInfoCallBack pdaInfo, String description,
                          ApiCallbacks.Callback2 callback) {
        // Any of these fields that is null is dropped, so the cloud receives only the values
        // given.
        JSONObject body = fields("name", name, "type", type, "uuid", uuid, "mac", mac, "serial", serial,
                "category", category, "endpointId", endpointId, "description", description);
        putJson(body, "pda", pdaInfo);
        post("/device/add", IOTLocalPreference.Companion.getAccessToken(), body, callback);
    }

    private void putJson(JSONObject body, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            // Serialising with Gson and parsing the result again makes the value a nested JSON
            // object; putting the Gson string directly would store it as one quoted string.
            body.put(key, new JSONObject(gson.toJson(value)));
        } catch (JSONException e) {
            // Thrown on the calling thread before any request is sent.
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject fields(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            // Pairs are read as key then value, and a null value drops its key. Example:
            // ("a","1","b",null,"c") has length 5. At i=0 it stores a; at i=2 it skips b; at i=4
            // the test 5<5 fails, so the lone c is ignored. The result is {"a":"1"}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) {
                    json.put(pairs[i], pairs[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static String encode(String value) {
        try {
            // Example: "a b@c" becomes "a+b%40c". UTF-8 is a charset every Java platform must
            // support, so the catch only satisfies the checked exception.
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void get(String path, String accessToken, ApiCallbacks.Callback2 callback) {
        send(builder(path, accessToken).get().build(), callback);
    }

    private void post(String path, String accessToken, JSONObject body, ApiCallbacks.Callback2 callback) {
        send(builder(path, accessToken).post(RequestBody.create(JSON, body.toString())).build(), callback);
    }

    private Request.Builder builder(String path, String accessToken) {
        // The path is appended as is, with its leading slash, so a base that already ends in a
        // slash yields a double slash.
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + path);
        // A null or empty token means the request is sent anonymously.
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        }
        return builder;
    }

    @SuppressWarnings("unchecked")
    private void send(Request request, final ApiCallbacks.Callback2 callback) {
        // enqueue returns at once; the outcome arrives later on an OkHttp thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // A null callback is allowed: the request still runs and its result is dropped.
                if (callback != null) {
                    MAIN.post(() -> callback.onFailure(e));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final HttpResponse result = new HttpResponse();
                // Non-2xx statuses are not treated as failures; callers read code to tell them
                // apart.
                result.code = response.code();
                result.message = response.message();
                try {
                    // string() reads the whole body into memory and can fail partway; such a
                    // failure goes to onFailure instead of onSuccess.
                    result.body = response.body() == null ? null : response.body().string();
                } catch (final IOException e) {
                    // The response is closed on both paths so its connection is released.
                    response.close();
                    if (callback != null) {
                        MAIN.post(() -> callback.onFailure(e));
                    }
                    return;
                }
                response.close();
                if (callback != null) {
                    // result is fully filled before it is posted, so the main thread sees the
                    // complete object.
                    MAIN.post(() -> callback.onSuccess(result));
                }
            }
        });
    }
}
