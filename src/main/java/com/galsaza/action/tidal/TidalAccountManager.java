package com.galsaza.action.tidal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalLoginItem;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the TIDAL account signed in on each speaker (keyed by the speaker's uuid): the user info
 * the speaker reported, and the name and password last used to sign in there. Both are kept in
 * memory and in the app's "tidal_accounts" preferences.
 */
public class TidalAccountManager {
    private static final String PREFS = "tidal_accounts";
    private static final TidalAccountManager instance = new TidalAccountManager();

    private final Map<String, TiDalGetUserInfoItem> userInfos = new HashMap<>();
    private final Map<String, TiDalLoginItem> loginItems = new HashMap<>();
    private final Gson gson = new Gson();

    private TidalAccountManager() {
    }

    public static TidalAccountManager getInstance() {
        return instance;
    }

    /** The account on the current speaker, or null when none is known. */
    public TiDalGetUserInfoItem getUserInfo() {
        return getUserInfo(currentKey());
    }

    /** The account on the speaker with this uuid (the current speaker for an empty key). */
    public synchronized TiDalGetUserInfoItem getUserInfo(String deviceKey) {
        String key = TextUtils.isEmpty(deviceKey) ? currentKey() : deviceKey;
        if (key == null) {
            return null;
        }
        TiDalGetUserInfoItem info = userInfos.get(key);
        if (info == null) {
            SharedPreferences prefs = prefs();
            String json = prefs == null ? null : prefs.getString("user_" + key, null);
            if (json != null) {
                info = gson.fromJson(json, TiDalGetUserInfoItem.class);
                userInfos.put(key, info);
            }
        }
        return info;
    }

    public synchronized void saveUserInfo(DeviceItem device, TiDalGetUserInfoItem info) {
        if (device == null || device.uuid == null || info == null) {
            return;
        }
        userInfos.put(device.uuid, info);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString("user_" + device.uuid, gson.toJson(info)).apply();
        }
    }

    /** The sign-in last used on the speaker, or null. */
    public synchronized TiDalLoginBaseItem getLoginItem(DeviceItem device) {
        if (device == null || device.uuid == null) {
            return null;
        }
        TiDalLoginItem item = loginItems.get(device.uuid);
        if (item == null) {
            SharedPreferences prefs = prefs();
            String json = prefs == null ? null : prefs.getString("login_" + device.uuid, null);
            if (json != null) {
                item = gson.fromJson(json, TiDalLoginItem.class);
                loginItems.put(device.uuid, item);
            }
        }
        return item;
    }

    public synchronized void saveLoginItem(DeviceItem device, TiDalLoginBaseItem item) {
        if (device == null || device.uuid == null || !(item instanceof TiDalLoginItem)) {
            return;
        }
        loginItems.put(device.uuid, (TiDalLoginItem) item);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString("login_" + device.uuid, gson.toJson(item)).apply();
        }
    }

    private static String currentKey() {
        DeviceItem device = WAApplication.instance == null ? null : WAApplication.instance.currentDevice;
        return device == null ? null : device.uuid;
    }

    private static SharedPreferences prefs() {
        return WAApplication.instance == null ? null : WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
