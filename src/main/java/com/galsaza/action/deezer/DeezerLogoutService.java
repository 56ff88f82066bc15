package com.galsaza.action.deezer;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.deezer.DeezerLoginUserInfoItem;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.UpnpActionRunner;

import org.json.JSONException;
import org.json.JSONObject;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import java.util.Map;

/**
 * The Deezer account lives on the speaker: this asks the current speaker, over its PlayQueue
 * service, which user is signed in (GetUserInfo), signs a user in (UserLogin) and out
 * (UserLogout). The speaker's JSON answer is parsed into user info; callbacks run on the main
 * thread.
 */
public class DeezerLogoutService {
    private static DeezerLogoutService instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Hears the speaker's answer, or the failure.
     */
    public interface DeezerLogoutCallback {
        void onSuccess(DeezerUserInfoItem item);

        void onFailure(Throwable error);
    }

    public static synchronized DeezerLogoutService getInstance() {
        if (instance == null) {
            instance = new DeezerLogoutService();
        }
        return instance;
    }

    /** Asks the speaker which user of the source is signed in. */
    public void getUserInfo(String source, DeezerLogoutCallback callback) {
        run("GetUserInfo", UpnpActionRunner.inputs("AccountSource", source), false, callback);
    }

    /** Signs the speaker in to the source; the answer is a DeezerLoginUserInfoItem. */
    public void login(String source, String userName, String password, String code, DeezerLogoutCallback callback) {
        run("UserLogin", UpnpActionRunner.inputs("AccountSource", source, "UserName", userName,
                "PassWord", password, "SavePass", new UnsignedIntegerFourBytes(0L), "Code", code, "Proxy", ""),
                true, callback);
    }

    /** Signs the speaker out of the source; msg is "ok" when it did. */
    public void logout(String source, DeezerLogoutCallback callback) {
        run("UserLogout", UpnpActionRunner.inputs("AccountSource", source), false, callback);
    }

    private void run(String action, Map<String, Object> inputs, final boolean login, final DeezerLogoutCallback callback) {
        UpnpActionRunner.runOnCurrentSpeaker(action, inputs, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                try {
                    final DeezerUserInfoItem item = parse(UpnpActionRunner.result(map), login);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(item);
                        }
                    });
                } catch (JSONException e) {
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
     * Parses the speaker's answer: msg, the user's name, password and list_url, and for a sign-in
     * the error and message of a refusal. Text that is not JSON is taken as the message itself.
     */
    static DeezerUserInfoItem parse(String text, boolean login) throws JSONException {
        DeezerUserInfoItem item = login ? new DeezerLoginUserInfoItem() : new DeezerUserInfoItem();
        String trimmed = text.trim();
        if (!trimmed.startsWith("{")) {
            item.msg = trimmed;
            return item;
        }
        JSONObject json = new JSONObject(trimmed);
        item.msg = json.optString("msg", "");
        item.user_name = json.optString("user_name", json.optString("username", ""));
        item.user_password = json.optString("user_password", "");
        item.list_url = json.optString("list_url", "");
        if (login) {
            DeezerLoginUserInfoItem loginItem = (DeezerLoginUserInfoItem) item;
            loginItem.error = json.optString("error", "");
            loginItem.message = json.optString("message", "");
        }
        return item;
    }
}
