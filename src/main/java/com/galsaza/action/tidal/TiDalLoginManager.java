package com.galsaza.action.tidal;

import android.text.TextUtils;

import com.galsaza.model.DeviceItem;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalLoginItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Signs a speaker in to and out of an online service (e.g. "Tidal") and asks it for the account
 * it holds, through the speaker's play-queue service: the speaker keeps the account and talks to
 * the service itself.
 */
public class TiDalLoginManager {
    private static final TiDalLoginManager instance = new TiDalLoginManager();
    private final Gson gson = new Gson();

    public static TiDalLoginManager getInstance() {
        return instance;
    }

    /** Told the speaker's answer to a sign-in or sign-out, or the failure. */
    public interface LoginCallback {
        void onSuccess(TiDalLoginBaseItem item);

        void onFailure(Throwable error);
    }

    /**
     * Told the account the speaker holds; msg tells its state ("Auto_Define" signed in,
     * "not login", or "action timeout" when the speaker did not answer).
     */
    public interface UserInfoCallback {
        void onSuccess(TiDalGetUserInfoItem info);

        /** The speaker could not be asked; pages that do not override this wait for their timeout. */
        default void onFailure(Throwable error) {
        }
    }

    /** Signs the speaker in to the source with the name and password. */
    public void login(DeviceItem device, String source, String userName, String password, String extra,
                      final LoginCallback callback) {
        JsonObject value = new JsonObject();
        value.addProperty("msg", "login");
        value.addProperty("username", userName);
        value.addProperty("password", password);
        value.addProperty("extra", extra);
        setInfo(device, source, value.toString(), callback);
    }

    /** Signs the speaker out of the source. */
    public void logout(DeviceItem device, String source, final LoginCallback callback) {
        JsonObject value = new JsonObject();
        value.addProperty("msg", "logout");
        setInfo(device, source, value.toString(), callback);
    }

    /** Asks the speaker for the account it holds for the source. */
    public void getUserInfo(DeviceItem device, String source, final UserInfoCallback callback) {
        DlnaServiceProvider provider = device == null ? null : ServiceManager.getInstance().getProvider(device.uuid);
        if (provider == null) {
            if (callback != null) {
                callback.onFailure(new Exception("no service for the speaker"));
            }
            return;
        }
        provider.getPlayQueueInfo(source, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                Object result = map == null ? null : map.get("Result");
                TiDalGetUserInfoItem info = null;
                try {
                    info = result == null ? null : gson.fromJson(result.toString(), TiDalGetUserInfoItem.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deliver(callback, info == null || TextUtils.isEmpty(info.msg) ? timeout() : info);
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    private void setInfo(DeviceItem device, String source, String value, final LoginCallback callback) {
        DlnaServiceProvider provider = device == null ? null : ServiceManager.getInstance().getProvider(device.uuid);
        if (provider == null) {
            if (callback != null) {
                callback.onFailure(new Exception("no service for the speaker"));
            }
            return;
        }
        provider.setPlayQueueInfo(source, value, "", "", new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                Object result = map == null ? null : map.get("Result");
                TiDalLoginItem item = null;
                try {
                    item = result == null ? null : gson.fromJson(result.toString(), TiDalLoginItem.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onSuccess(item == null ? new TiDalLoginItem() : item);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    private static TiDalGetUserInfoItem timeout() {
        TiDalGetUserInfoItem info = new TiDalGetUserInfoItem();
        info.msg = "action timeout";
        return info;
    }

    private static void deliver(UserInfoCallback callback, TiDalGetUserInfoItem info) {
        if (callback != null) {
            callback.onSuccess(info);
        }
    }
}
