package com.galsaza.action.deezer;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.utils.StringUtils;

/**
 * Keeps the Deezer account: the user info the speaker reported last (in memory) and the sign-in
 * name and password the user typed (on the phone, so the login form and the queue the speaker is
 * given can use them again).
 */
public class AccountManager {
    private static final String PREFS = "deezer_account";
    private static final String KEY_NAME = "user_name";
    private static final String KEY_PASSWORD = "user_password";

    private static AccountManager instance;

    private DeezerUserInfoItem userInfo;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * The current user info; before the speaker has reported one, an item holding only the saved
     * name and password (null when none is saved).
     */
    public synchronized DeezerUserInfoItem getUserInfo() {
        if (userInfo == null) {
            SharedPreferences prefs = prefs();
            String name = prefs.getString(KEY_NAME, "");
            if (StringUtils.isEmpty(name)) {
                return null;
            }
            DeezerUserInfoItem item = new DeezerUserInfoItem();
            item.user_name = name;
            item.user_password = prefs.getString(KEY_PASSWORD, "");
            return item;
        }
        return userInfo;
    }

    /**
     * Keeps the user info the speaker reported; a name or password it lacks is taken from the
     * saved account.
     */
    public synchronized void saveUserInfo(DeezerUserInfoItem item) {
        if (item != null) {
            SharedPreferences prefs = prefs();
            if (StringUtils.isEmpty(item.user_name)) {
                item.user_name = prefs.getString(KEY_NAME, "");
            }
            if (StringUtils.isEmpty(item.user_password)) {
                item.user_password = prefs.getString(KEY_PASSWORD, "");
            }
        }
        userInfo = item;
    }

    /** Saves the sign-in name and password; empty ones forget the account. */
    public synchronized void saveAccount(String userName, String password) {
        prefs().edit().putString(KEY_NAME, userName == null ? "" : userName)
                .putString(KEY_PASSWORD, password == null ? "" : password).apply();
        if (userInfo != null) {
            userInfo.user_name = userName == null ? "" : userName;
            userInfo.user_password = password == null ? "" : password;
        }
    }

    private SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
