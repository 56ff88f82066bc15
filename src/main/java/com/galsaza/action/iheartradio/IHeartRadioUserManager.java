package com.galsaza.action.iheartradio;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.newiheartradio.IHRLoginItem;
import com.galsaza.model.newiheartradio.IHRLoginResult;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per speaker uuid, the iHeartRadio account the speaker reported (its user info) and the
 * last sign-in made from the app (with the typed e-mail and password). The "current" user is the
 * one of the app's current speaker. Unknown speakers have no entry: the getters return null.
 */
public class IHeartRadioUserManager {

    private static IHeartRadioUserManager instance;

    private final Map<String, NIHeartRadioGetUserInfoItem> userInfos = new HashMap<String, NIHeartRadioGetUserInfoItem>();
    private final Map<String, IHRLoginResult> loginResults = new HashMap<String, IHRLoginResult>();
    private IHRLoginItem loginResult;

    public static synchronized IHeartRadioUserManager getInstance() {
        if (instance == null) {
            instance = new IHeartRadioUserManager();
        }
        return instance;
    }

    /**
     * Stores the account the speaker of the uuid reported. A sign-in answer (an IHRLoginItem) is
     * an account too; any other answer carries no account and is not stored.
     */
    public synchronized void saveUserInfo(IHRLoginResult info, String uuid) {
        if (uuid == null || !(info instanceof NIHeartRadioGetUserInfoItem)) {
            return;
        }
        userInfos.put(uuid, (NIHeartRadioGetUserInfoItem) info);
    }

    /** The account of the speaker of the uuid, or null. */
    public synchronized NIHeartRadioGetUserInfoItem getUserInfo(String uuid) {
        return uuid == null ? null : userInfos.get(uuid);
    }

    /** The account of the app's current speaker, or null. */
    public NIHeartRadioGetUserInfoItem getUserInfo() {
        DeviceItem device = WAApplication.instance == null ? null : WAApplication.instance.currentDevice;
        return device == null ? null : getUserInfo(device.uuid);
    }

    /** The same as {@link #getUserInfo(String)}. */
    public NIHeartRadioGetUserInfoItem getUser(String uuid) {
        return getUserInfo(uuid);
    }

    /** The same as {@link #getUserInfo()}. */
    public NIHeartRadioGetUserInfoItem getCurrentUser() {
        return getUserInfo();
    }

    /** The same as {@link #getUserInfo()}. */
    public NIHeartRadioGetUserInfoItem getCurrentUserInfo() {
        return getUserInfo();
    }

    /** Keeps the answer of a sign-in made from the app for the speaker of the uuid. */
    public synchronized void saveLoginResult(IHRLoginResult result, String uuid) {
        if (uuid != null) {
            loginResults.put(uuid, result);
        }
    }

    /** The sign-in made from the app for the speaker of the uuid, or null. */
    public synchronized IHRLoginResult getLoginResult(String uuid) {
        return uuid == null ? null : loginResults.get(uuid);
    }

    /** The last sign-in of the app, whatever the speaker; an empty item clears it. */
    public synchronized void setLoginResult(IHRLoginItem result) {
        loginResult = result;
    }
}
